/*
 * Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two). The real class loads native libraries
 * built for Android only, so this one keeps just the members TessOCR calls and hands the recognition
 * to the tesseract command (Debian's tesseract-ocr), reading <datapath>/tessdata/<language>.traineddata.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {

    private String dataPath;
    private String language;
    private Bitmap image;

    /**
     * Like the real engine, it throws when the language's data file is not in datapath/tessdata.
     */
    public boolean init(String datapath, String language) {
        File data = new File(datapath, "tessdata/" + language + ".traineddata");
        if (!data.isFile()) {
            throw new IllegalArgumentException("Data file not found at " + data.getAbsolutePath());
        }
        this.dataPath = datapath;
        this.language = language;
        return true;
    }

    public void setImage(Bitmap bmp) {
        image = bmp;
    }

    /**
     * Sends the image's RGB, alpha left out, as a binary PPM and reads the text the way the
     * library's own API segments it by default (one block).
     */
    public String getUTF8Text() {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteArrayOutputStream ppm = new ByteArrayOutputStream();
        byte[] header = ("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        ppm.write(header, 0, header.length);
        for (int pixel : pixels) {
            ppm.write(pixel >> 16);
            ppm.write(pixel >> 8);
            ppm.write(pixel);
        }
        try {
            Process process = new ProcessBuilder("tesseract", "stdin", "stdout",
                    "--tessdata-dir", new File(dataPath, "tessdata").getAbsolutePath(),
                    "-l", language, "--psm", "6", "-c", "page_separator=")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try (OutputStream in = process.getOutputStream()) {
                ppm.writeTo(in);
            }
            byte[] text;
            try (InputStream out = process.getInputStream()) {
                text = out.readAllBytes();
            }
            if (process.waitFor() != 0) {
                throw new IllegalStateException("tesseract failed for language " + language);
            }
            return new String(text, StandardCharsets.UTF_8);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void end() {
        image = null;
        language = null;
    }
}
