/*
 * Copies docs/oss.csv to a fixed absolute path, runs OSS.main with System.out captured, and checks
 * one entry of the printed reStructuredText. If that folder cannot be written, assumeTrue skips
 * the test instead of failing it. The finally block restores stdout and removes the file and any
 * folders that this test created.
 */
package com.brivavel.docs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class OSSTest {

    @Test
    public void printsTheCsvAsRestructuredText() throws Exception {
        Path csv = Paths.get("/Users/jdoe/Documents/oss.csv");
        // A file that was already there is overwritten by the copy but not deleted afterwards.
        boolean created = !Files.exists(csv);
        // the first folder on the way that isn't there yet, removed again at the end
        Path made = csv.getParent();
        // Walks up to the highest missing ancestor, so that deleting it removes every folder
        // createDirectories made.
        while (made.getParent() != null && !Files.exists(made.getParent()))
            made = made.getParent();
        boolean madeFolders = !Files.exists(made);
        try {
            Files.createDirectories(csv.getParent());
        } catch (Exception exn) {
            // not writable here
        }
        assumeTrue(Files.isWritable(csv.getParent()));
        Files.copy(Paths.get("docs/oss.csv"), csv, StandardCopyOption.REPLACE_EXISTING);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            OSS.main(new String[0]);
        } finally {
            System.setOut(out);
            if (created)
                Files.delete(csv);
            if (madeFolders)
                FileUtils.deleteDirectory(made.toFile());
        }
        // the empty copyright field is left out
        assertTrue(printed.toString("UTF-8").contains("**Guava 14.0.1**\n\n:Licensor: Google Inc.\n:License: Apache License 2.0\n"
                + ":Web site: :raw-html:`<a target=\"_blank\" href=\"https://github.com/google/guava\">https://github.com/google/guava</a>`\n\n"));
    }
}
