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
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import net.jpountz.lz4.LZ4BlockInputStream
import net.jpountz.lz4.LZ4BlockOutputStream
import net.jpountz.lz4.LZ4Factory
import org.apache.commons.io.input.ReaderInputStream
import org.apache.commons.io.output.WriterOutputStream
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

object Codecs {
    /**
     * Shared by every mapper here: unknown properties are ignored, null fields are omitted, and
     * dates are written as ISO text rather than numbers, keeping their own offset when read.
     */
    private fun defMapperSettings(mapper: ObjectMapper) =
        mapper.registerKotlinModule()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
    /**
     * Decompresses lazily as the caller reads, but the gzip header is read here, so bytes that are
     * not gzip fail at this call.
     */
    fun ungzip(array: ByteArray): InputStream {
        return GZIPInputStream(ByteArrayInputStream(array))
    }
    fun gzip(array: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        val out = GZIPOutputStream(baos)
        out.write(array)
        // Closing writes the gzip trailer, and the buffer is incomplete until then.
        out.close()
        println("array${array.size} --> baos: ${baos.size()}")
        return baos.toByteArray()
    }
    /**
     * JSON text and binary Smile with the same settings, and neither compresses.
     */
    val JSON = defMapperSettings(ObjectMapper())
    val SMILE = defMapperSettings(ObjectMapper( SmileFactory()))

    /**
     * Input bytes per LZ4 block. Both compressed mappers also turn off 7-bit binary encoding, so
     * binary values are stored as raw bytes.
     */
    const val LZ4_BLOCK_SIZE = 32768
    /*
     * Smile mapper whose streams are LZ4 block-compressed
     */
    val LZ4_SMILE = defMapperSettings(
        JsonMapper.builder(
            SmileFactory.builder()
                .disable(SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT)
                .inputDecorator(object : InputDecorator() {
                    override fun decorate(context: IOContext, inputStream: InputStream): InputStream =
                        LZ4BlockInputStream(inputStream)
                    override fun decorate(
                        context: IOContext,
                        bytes: ByteArray,
                        offset: Int,
                        length: Int,
                    ): InputStream = LZ4BlockInputStream(ByteArrayInputStream(bytes, offset, length))
                    // The reader's characters are turned back into UTF-8 bytes, then LZ4-decoded.
                    override fun decorate(context: IOContext?, reader: Reader?): Reader =
                        InputStreamReader(LZ4BlockInputStream(ReaderInputStream(reader, StandardCharsets.UTF_8)))
                })
                .outputDecorator(object : OutputDecorator() {
                    // The fastest compressor the platform offers is looked up for each stream.
                    override fun decorate(context: IOContext, outputStream: OutputStream): OutputStream =
                        LZ4BlockOutputStream(
                            outputStream,
                            LZ4_BLOCK_SIZE,
                            LZ4Factory.fastestInstance().fastCompressor(),
                        )
                    override fun decorate(context: IOContext, writer: Writer): Writer =
                        OutputStreamWriter(
                            LZ4BlockOutputStream(
                                WriterOutputStream(writer, StandardCharsets.UTF_8),
                                LZ4_BLOCK_SIZE,
                                LZ4Factory.fastestInstance().fastCompressor(),
                            )
                        )
                })
                .build()).build())


    /*
     * Smile mapper whose streams are gzip-compressed
     */
    val GZIP_SMILE = defMapperSettings(
        JsonMapper.builder(
            SmileFactory.builder()
                .disable(SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT)
                .inputDecorator(object : InputDecorator() {
                    // Reads streams written by the gzip output decorator below. The header is read
                    // on construction, so empty input fails at once.
                    override fun decorate(context: IOContext, inputStream: InputStream): InputStream =
                        GZIPInputStream(inputStream)
                    override fun decorate(
                        context: IOContext,
                        bytes: ByteArray,
                        offset: Int,
                        length: Int,
                    ): InputStream = GZIPInputStream(ByteArrayInputStream(bytes, offset, length))
                    override fun decorate(context: IOContext?, reader: Reader?): Reader =
                        InputStreamReader( GZIPInputStream(ReaderInputStream(reader, StandardCharsets.UTF_8)),StandardCharsets.UTF_8)
                })
                .outputDecorator(object : OutputDecorator() {
                    // The gzip trailer is written only when the generator closes this stream.
                    override fun decorate(context: IOContext, outputStream: OutputStream): OutputStream =
                        GZIPOutputStream(outputStream)
                    override fun decorate(context: IOContext?, writer: Writer?): Writer =
                        OutputStreamWriter(
                            GZIPOutputStream(
                                WriterOutputStream(writer, StandardCharsets.UTF_8)
                            )
                        )
                })
                .build()).build())
}
