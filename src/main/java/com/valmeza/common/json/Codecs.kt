/*
 * Provides shared Jackson mappers for plain JSON, for Smile binary, and for Smile wrapped in LZ4
 * block or gzip compression, plus helpers that gzip and ungzip byte arrays. Every mapper is set up
 * by defMapperSettings, so all of them handle Kotlin nulls, Java 8 and java.time types, unknown
 * properties, null output and dates the same way. The compressed mappers install Jackson input and
 * output decorators, so compression is added or removed around every stream, byte array, reader or
 * writer the factory opens. Data written by one compressed mapper must be read by the same mapper.
 */
package com.valmeza.common.json

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.io.IOContext
import com.fasterxml.jackson.core.io.InputDecorator
import com.fasterxml.jackson.core.io.OutputDecorator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.dataformat.smile.SmileFactory
import com.fasterxml.jackson.dataformat.smile.SmileGenerator
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import net.jpountz.lz4.LZ4BlockInputStream
import net.jpountz.lz4.LZ4BlockOutputStream
import net.jpountz.lz4.LZ4Factory
import org.apache.commons.io.input.ReaderInputStream
import org.apache.commons.io.output.WriterOutputStream

object Codecs {
    
    /**
     * Uses the default JSON factory, so output is UTF-8 text with no compression.
     */
    val JSON = defMapperSettings( ObjectMapper() )
    val SMILE = defMapperSettings( ObjectMapper( SmileFactory() ) )
    
    /**
     * Works out to 32768 bytes, the most uncompressed data each LZ4 block holds before it is
     * compressed and written.
     */
    const val LZ4_BLOCK_SIZE = 1 * 32 * 1024
    
    // Smile mapper whose input and output streams are LZ4 block-compressed
    val LZ4_SMILE: ObjectMapper = defMapperSettings(
        
        JsonMapper.builder(
            SmileFactory.builder()
                .disable( SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT )
                .inputDecorator( object : InputDecorator() {
                    // Decompression happens below the Smile parser, so the parser only ever sees
                    // plain Smile bytes.
                    override fun decorate( context: IOContext, inputStream: InputStream ) = LZ4BlockInputStream( inputStream )
                    // Used when reading from a byte array: only the slice from offset for length
                    // bytes is decompressed.
                    override fun decorate( context: IOContext, bytes: ByteArray, offset: Int, length: Int ) =
                        LZ4BlockInputStream( ByteArrayInputStream( bytes, offset, length ) )
                    // Characters from the reader are encoded to UTF-8 bytes, decompressed, then
                    // decoded back into characters for the parser.
                    override fun decorate( context: IOContext?, reader: Reader? ) =
                        InputStreamReader(
                            LZ4BlockInputStream(
                                ReaderInputStream.builder().setCharset(StandardCharsets.UTF_8).setReader( reader ).get()
                            )
                        )
                } )
                .outputDecorator( object : OutputDecorator() {
                    // fastestInstance picks the fastest LZ4 implementation available at runtime.
                    // Output is only complete once the generator closes or flushes this stream,
                    // which writes out the last partial block.
                    override fun decorate( context: IOContext, outputStream: OutputStream ) =
                        LZ4BlockOutputStream( outputStream, LZ4_BLOCK_SIZE, LZ4Factory.fastestInstance().fastCompressor() )
                    override fun decorate( context: IOContext, writer: Writer ) =
                        OutputStreamWriter( LZ4BlockOutputStream(
                            WriterOutputStream.builder().setCharset(StandardCharsets.UTF_8).setWriter( writer ).get(),
                            LZ4_BLOCK_SIZE,
                            LZ4Factory.fastestInstance().fastCompressor()
                        ) )
                } )
                .build()
        ).build()
    )
    
    // Smile mapper whose input and output streams are gzip-compressed
    val GZIP_SMILE: ObjectMapper = defMapperSettings(
        
        JsonMapper.builder(
            SmileFactory.builder()
                .disable( SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT )
                .inputDecorator( object : InputDecorator() {
                    // GZIPInputStream reads the gzip header in its constructor, so input that is
                    // empty or not gzip fails when the parser is created.
                    override fun decorate( context: IOContext, inputStream: InputStream ) = GZIPInputStream( inputStream )
                    override fun decorate( context: IOContext, bytes: ByteArray, offset: Int, length: Int ) =
                        GZIPInputStream( ByteArrayInputStream( bytes, offset, length ) )
                    override fun decorate( context: IOContext?, reader: Reader? ) =
                        InputStreamReader(
                            GZIPInputStream( ReaderInputStream.builder().setCharset( StandardCharsets.UTF_8 ).setReader( reader ).get() ),
                            StandardCharsets.UTF_8
                        )
                } )
                .outputDecorator( object : OutputDecorator() {
                    // The gzip trailer is written only when this stream is finished or closed, so
                    // output must not be used before the generator is closed.
                    override fun decorate( context: IOContext, outputStream: OutputStream ) = GZIPOutputStream( outputStream )
                    override fun decorate( context: IOContext?, writer: Writer?) =
                        OutputStreamWriter( GZIPOutputStream( WriterOutputStream.builder().setCharset( StandardCharsets.UTF_8 ).setWriter( writer ).get() ) )
                } )
                .build()
        ).build()
    )
    
    /**
     * Configures the given mapper in place and returns it. Each call in the chain returns that
     * same instance.
     */
    private fun defMapperSettings( mapper: ObjectMapper ): ObjectMapper =  mapper
        .registerKotlinModule {
            // Missing or null collection and map fields are read as empty rather than null.
            enable( KotlinFeature.NullToEmptyCollection )
            enable( KotlinFeature.NullToEmptyMap )
            // A null for a parameter that has a default value gets that default.
            enable( KotlinFeature.NullIsSameAsDefault )
            // Reading a Kotlin object returns its existing single instance.
            enable( KotlinFeature.SingletonSupport )
        }
        .registerModule( Jdk8Module() )
        .registerModule( JavaTimeModule() )
        .disable( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES )
        .disable( SerializationFeature.FAIL_ON_EMPTY_BEANS )
        .setSerializationInclusion( JsonInclude.Include.NON_NULL )
        .disable( SerializationFeature.WRITE_DATES_AS_TIMESTAMPS )
        .disable( DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE )
    
    /**
     * Nothing is decompressed until the caller reads from the returned stream, which the caller
     * must close.
     */
    fun ungzip( array: ByteArray ): InputStream = GZIPInputStream( ByteArrayInputStream( array ) )
    
    fun gzip( array: ByteArray ): ByteArray {
        val baos = ByteArrayOutputStream()
        val out = GZIPOutputStream( baos )
        out.write( array )
        // Closing finishes the gzip stream and writes its trailer. Calling toByteArray before this
        // would return truncated data.
        out.close()
        println("array${array.size} --> baos: ${baos.size()}")
        return baos.toByteArray()
    }
}
