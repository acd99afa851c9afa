/*
 * Keeps each entry as a "<key>.0" file in the folder and uses the file's modification time as its
 * last use. get touches that time and opens a stream. edit hands out one Editor per key; the
 * Editor writes "<key>.0.tmp", and commit or abort goes through endEdit, which frees the key. A
 * commit renames the temporary file into place and then trims. trimToSize sorts the entries oldest
 * first and deletes them until the summed length fits maxSize. All public methods and endEdit
 * synchronize on the cache.
 */
package com.us.imp.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * A size-bounded cache of files in one folder: each key's value is the file "<key>.0". Reading an
 * entry marks it as used; when the folder grows past the maximum size, the least recently used
 * entries are deleted. An entry is written through an Editor into a temporary file that commit
 * puts in place, and one key has at most one Editor at a time.
 */
public final class DiskLruCache {
    private final File directory;
    /**
     * Starts unbounded, so nothing is evicted until setMaxSize sets a limit.
     */
    private long maxSize = Long.MAX_VALUE;
    /**
     * Keys with an open Editor. edit adds a key and endEdit removes it, so a key can be edited
     * again only after commit or abort.
     */
    private final Set<String> editing = new HashSet<String>();

    private DiskLruCache(File directory) {
        this.directory = directory;
    }

    public static DiskLruCache open(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        return new DiskLruCache(directory);
    }

    public File getDirectory() {
        return directory;
    }

    public synchronized void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        // Trims at once, so lowering the limit deletes entries right away.
        trimToSize();
    }

    /** Bytes the entries take. */
    public synchronized long size() {
        // Sums the lengths of the current entry files on every call; nothing is kept between
        // calls.
        long size = 0;
        for (File file : entries()) {
            size += file.length();
        }
        return size;
    }

    private File[] entries() {
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The ".0.tmp" files of open edits end in ".tmp", so they never count as entries
                // or toward the size.
                return name.endsWith(".0");
            }
        });
        // listFiles gives null when the folder cannot be listed; an empty array lets callers loop
        // without a check.
        return files == null ? new File[0] : files;
    }

    private File file(String key) {
        return new File(directory, key + ".0");
    }

    /** The entry, or null when there is none. */
    public synchronized Snapshot get(String key) throws IOException {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        // Touching the modification time is how a read counts as a use, since trimToSize deletes
        // the oldest times first.
        file.setLastModified(System.currentTimeMillis());
        try {
            return new Snapshot(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** An editor for the key, or null while another edit of it is open. */
    public synchronized Editor edit(String key) throws IOException {
        // Set.add returns false when the key is already there, which is how a second concurrent
        // edit is refused.
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    public synchronized boolean remove(String key) throws IOException {
        File file = file(key);
        // False when there was no entry or the delete failed.
        return file.isFile() && file.delete();
    }

    /** Deletes the least recently used entries until the size fits. */
    public synchronized void flush() throws IOException {
        trimToSize();
    }

    private void trimToSize() {
        File[] files = entries();
        // Oldest modification time first, so the loop below removes the least recently read or
        // written entries.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long left = a.lastModified(), right = b.lastModified();
                return left < right ? -1 : (left == right ? 0 : 1);
            }
        });
        long size = size();
        // Example: a limit of 100 and three 40-byte entries give 120; deleting the oldest leaves
        // 80 and the loop stops.
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    private synchronized void endEdit(Editor editor, boolean success) throws IOException {
        // The key is freed first, so it is free again even when the rename below throws.
        editing.remove(editor.key);
        if (success) {
            File target = file(editor.key);
            // The old entry goes first so the rename does not run into an existing file.
            target.delete();
            if (!editor.tmp.renameTo(target)) {
                throw new IOException("cannot store " + target);
            }
            // A commit can push the folder past the limit, so eviction runs here too; the new file
            // is the newest and is deleted last.
            trimToSize();
        } else {
            // An aborted edit leaves the previous entry untouched.
            editor.tmp.delete();
        }
    }

    /**
     * Holds an open stream on the entry file; the caller reads from it and calls close when done.
     */
    public final class Snapshot {
        private final InputStream in;

        Snapshot(InputStream in) {
            this.in = in;
        }

        public InputStream getInputStream() {
            return in;
        }

        public void close() {
            try {
                // A failure to close is ignored.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes go to the temporary file, so a half-written value never shows through get or size.
     */
    public final class Editor {
        private final String key;
        private final File tmp;

        Editor(String key) {
            this.key = key;
            this.tmp = new File(directory, key + ".0.tmp");
        }

        public OutputStream newOutputStream() throws IOException {
            // Each call opens the temporary file anew and truncates what earlier streams wrote.
            return new FileOutputStream(tmp);
        }

        public void commit() throws IOException {
            endEdit(this, true);
        }

        public void abort() throws IOException {
            endEdit(this, false);
        }
    }
}
