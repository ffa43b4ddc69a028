/*
 * Streams a gzip-compressed tar file through a loop over 512-byte ustar headers. Each header gives
 * a name, an octal size and a type byte. The entry's data is then written out or skipped, and its
 * padding up to the next 512-byte boundary is skipped so the stream stays lined up on headers. A
 * GNU 'L' entry carries the long name of the header that follows it. Every target path is checked
 * against the destination's canonical path before anything is written.
 */
package com.tuya.sdk.panel.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a panel package (a gzip-compressed tar archive).
 */
public class TarGz {
    private static final int BLOCK = 512;

    /**
     * Unpacks the archive into the folder; false when it can't be read or an entry would land
     * outside the folder.
     */
    public static boolean unTargzFile(String srcPath, String destPath) {
        File dest = new File(destPath);
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(srcPath)))) {
            // The trailing separator stops a sibling folder such as /a/pkg2 from passing the
            // prefix test for /a/pkg.
            String destRoot = dest.getCanonicalPath() + File.separator;
            byte[] header = new byte[BLOCK];
            String longName = null;
            // Stops at the all-zero block that ends a tar archive, or when the stream ends before
            // a full header; neither case counts as an error.
            while (readFully(in, header) && header[0] != 0) {
                String name = longName != null ? longName : string(header, 0, 100);
                // Clearing the long name here makes it apply only to the one header that follows
                // the 'L' entry.
                longName = null;
                String prefix = string(header, 345, 155);
                // The prefix field at offset 345 only counts when the magic at offset 257 starts
                // with 'u', as in "ustar".
                if (!prefix.isEmpty() && header[257] == 'u') {
                    name = prefix + "/" + name;
                }
                // The size field is octal text at offset 124: "00000001750" gives 1000. A blank
                // field counts as 0, and malformed digits throw NumberFormatException, which makes
                // the method return false.
                long size = Long.parseLong(string(header, 124, 12).trim().isEmpty() ? "0" : string(header, 124, 12).trim(), 8);
                byte type = header[156];
                if (type == 'L') {
                    byte[] data = readEntry(in, size);
                    // The name data is NUL-padded, so the NULs are stripped before the name is
                    // used.
                    longName = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    continue;
                }
                File target = new File(dest, name);
                // With folder /a/pkg, the entry "../x" resolves to /a/x and the method returns
                // false. An entry that resolves to the folder itself is allowed. Files written for
                // earlier entries stay on disk.
                if (!target.getCanonicalPath().startsWith(destRoot) && !target.getCanonicalFile().equals(dest.getCanonicalFile())) {
                    return false;
                }
                if (type == '5') {
                    target.mkdirs();
                } else if (type == '0' || type == 0) {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(in, out, size);
                    }
                    skip(in, padding(size));
                } else {
                    // Links and other entry types are not created; their data and padding are read
                    // past.
                    skip(in, size + padding(size));
                }
            }
            // An archive with no entries, where the folder was never created, yields false.
            return dest.exists();
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * The number of bytes to the next block boundary: size 700 gives 324, and size 1024 gives 0.
     */
    private static long padding(long size) {
        return (BLOCK - size % BLOCK) % BLOCK;
    }

    /**
     * Reads a NUL-terminated field, and stops at the field length when there is no NUL.
     */
    private static String string(byte[] buffer, int offset, int length) {
        int end = offset;
        while (end < offset + length && buffer[end] != 0) {
            end++;
        }
        return new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Returns false when the stream ends first, even after a partial read.
     */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    private static byte[] readEntry(InputStream in, long size) throws IOException {
        byte[] data = new byte[(int) size];
        if (!readFully(in, data)) {
            throw new IOException("truncated archive");
        }
        skip(in, padding(size));
        return data;
    }

    /**
     * Reads at most size bytes, so it never consumes the next header.
     */
    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[8192];
        long left = size;
        while (left > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                throw new IOException("truncated archive");
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    /**
     * Reads count bytes into a stream that discards them, so a truncated archive still throws
     * IOException.
     */
    private static void skip(InputStream in, long count) throws IOException {
        copy(in, new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) {
            }
        }, count);
    }
}
