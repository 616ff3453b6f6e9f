/*
 * Builds small RIFF/WAVE files for tests: wav() writes a 16-bit PCM sine tone followed by an
 * optional LIST INFO tag, and addCover() rewrites such a file to append an ID3 tag holding one
 * picture. Both frame every chunk through chunk(), which adds the id and the little-endian size.
 * addCover() expects a file that is a single RIFF chunk, as wav() writes it.
 */
package com.zaldetra.joiplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Audio files for tests: a WAV of a 440 Hz tone, tagged through a RIFF INFO chunk. */
public final class TestAudio {

    private TestAudio() {
    }

    /**
     * Writes file: ms milliseconds of 16-bit mono 8 kHz tone, then the INFO entries given as id,
     * value pairs (INAM title, IART artist, IPRD album, ITRK track number).
     */
    public static File wav(File file, int ms, String... info) throws IOException {
        // 8 kHz is 8 samples per millisecond: 500 ms gives 4000 samples, or 8000 bytes.
        int samples = ms * 8;
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort((short) (16000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write("INFO".getBytes(StandardCharsets.US_ASCII));
        // info must come in pairs; an odd count throws on info[i + 1].
        for (int i = 0; i < info.length; i += 2) {
            byte[] text = (info[i + 1] + "\0").getBytes(StandardCharsets.UTF_8);
            list.write(chunk(info[i], text));
        }
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        riff.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        // PCM (1), mono, 8000 Hz, 16000 bytes a second (8000 × 2), 2-byte frames, 16 bits per
        // sample.
        riff.write(chunk("fmt ", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).array()));
        riff.write(chunk("data", data.array()));
        riff.write(chunk("LIST", list.toByteArray()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(chunk("RIFF", riff.toByteArray()));
        }
        return file;
    }

    /** Embeds a PNG picture in a WAV made by wav(), as the front cover of an "id3 " chunk. */
    public static void addCover(File wav, byte[] png) throws IOException {
        ByteArrayOutputStream apic = new ByteArrayOutputStream();
        // Text encoding 0, the MIME type with its NUL, picture type 3 (front cover) and an empty
        // NUL-ended description, then the image bytes.
        apic.write(0);
        apic.write("image/png\0".getBytes(StandardCharsets.US_ASCII));
        apic.write(new byte[]{3, 0});
        apic.write(png);
        ByteBuffer id3 = ByteBuffer.allocate(20 + apic.size());
        // The synchsafe size, 7 bits per byte, counts the 10-byte frame header but not the 10-byte
        // tag header: a 100-byte PNG makes apic 113 bytes and size 123.
        int size = 10 + apic.size();
        id3.put("ID3".getBytes(StandardCharsets.US_ASCII)).put(new byte[]{3, 0, 0})
                .put(new byte[]{(byte) (size >> 21 & 127), (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)})
                .put("APIC".getBytes(StandardCharsets.US_ASCII)).putInt(apic.size()).putShort((short) 0)
                .put(apic.toByteArray());
        byte[] old = java.nio.file.Files.readAllBytes(wav.toPath());
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        // Skips the old RIFF id and size so that the outer size is worked out again for the longer
        // body.
        riff.write(old, 8, old.length - 8);
        riff.write(chunk("id3 ", id3.array()));
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(chunk("RIFF", riff.toByteArray()));
        }
    }

    private static byte[] chunk(String id, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
        out.write(body);
        // Chunks stay on even offsets: an odd body gets a zero pad byte that its size does not
        // count.
        if (body.length % 2 == 1) {
            out.write(0);
        }
        return out.toByteArray();
    }
}
