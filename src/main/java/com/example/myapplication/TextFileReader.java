package com.example.myapplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextFileReader {
    /**
     * Returns the whole file as UTF-8 text.
     */
    public static String readTextFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        // Decoding only after every byte is in keeps a UTF-8 character that straddles two
        // 8192-byte reads whole.
        return bytes.toString("UTF-8");
    }
}
