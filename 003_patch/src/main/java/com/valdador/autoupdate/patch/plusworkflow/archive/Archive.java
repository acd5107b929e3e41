package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.valdador.autoupdate.patch.PatchMeta;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.springframework.util.Assert;

/**
 * Rozpakowana paczka z dostępem do danych paczki
 *
 */
public class Archive implements Closeable {

    private final File source;
    private final boolean tempSource;

    /**
     * These parts stay empty until open() fills them from the zip.
     */
    private final Meta meta = new Meta();
    private final Index index = new Index();
    private final Checksum checksum = new Checksum();

    private ZipFile zip;

    /**
     * @param source Plik paczki, rozpakowywanej, która ma być otwarta
     * @throws IOException
     */
    public Archive(File source) throws IOException {
        this(source, false);
    }

    /**
     * @param source     Plik paczki, rozpakowywanej, która ma być otwarta
     * @param tempSource Ustaw na true jeśli plik ma być usunięty po zamknięciu (jako plik tymczasowy)
     * @throws IOException
     */
    Archive(File source, boolean tempSource) throws IOException {
        // Only the source is checked; whether the file exists is found out first in open().
        Assert.notNull(source);

        this.source = source;
        this.tempSource = tempSource;
    }

    /**
     * @return Plik archiwum (tylko rozpakowany)
     */
    public File getFile() {
        return this.source;
    }

    /**
     * @return Metadane paczki
     */
    public Meta getMeta() {
        return this.meta;
    }

    /**
     * @return Indeks paczki (nowe, zmienione i usunięte pliki)
     */
    public Index getIndex() {
        return this.index;
    }

    /**
     * @return Sumy kontrolne.
     */
    public Checksum getChecksum() {
        return this.checksum;
    }

    /**
     * Otwiera paczkę i przekazuje jej dane do modelu.
     *
     * @throws IOException
     */
    public void open() throws IOException {
        // A second open would leak the first ZipFile, so it is refused.
        if (zip != null)
            throw new IllegalStateException("Already open");

        zip = new ZipFile(source);
        readArchivePart(meta);
        readArchivePart(index);
        readArchivePart(checksum);
    }

    /**
     * Zczytaj część ze strumienia ze spakowanej paczki
     *
     * @param archivePart Dane tej części
     * @throws IOException
     */
    private void readArchivePart(ArchivePart archivePart) throws IOException {
        // The entry name comes from the part itself; an archive lacking that entry fails here
        // rather than yielding an empty part.
        ZipEntry entry = zip.getEntry(archivePart.location());
        try (InputStream in = zip.getInputStream(entry)) {
            archivePart.readFrom(in);
        }
    }

    /**
     * @param path Ścieżka pliku w paczce
     * @return Zawartość pliku z wpisu data/&lt;path&gt;
     * @throws IOException
     */
    public InputStream get(String path) throws IOException {
        return zip.getInputStream(zip.getEntry("data/" + path));
    }

    /**
     * @param patch Strumień spakowanej paczki; nie jest zamykany
     * @return Metadane paczki
     */
    public static PatchMeta readMeta(InputStream patch) {
        Meta meta = new Meta();
        ArchiveUtils.readArchivePart(patch, meta);
        return new PatchMeta(meta.getPatchId(), meta.getFromVersion(), meta.getToVersion());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        // The temporary file is deleted even when closing the zip throws.
        try {
            if (zip != null) {
                zip.close();
            }
        } finally {
            if (tempSource)
                source.delete();
        }
    }

    /**
     * Generuje paczkę i zwraca ją do rozpakowanego, tymczasowego pliku
     *
     * @param patch    Metadane paczki
     * @param assemble Wypełniacz paczki
     * @return Zapakowane paczka w pliku tymczasowym
     * @throws IOException
     */
    public static Archive assemble(PatchMeta patch, PatchAssembler.Assemble assemble)
            throws IOException {
        // The temporary file exists before assembly starts, so every failure path below must
        // delete it.
        File target = File.createTempFile("patch-", ".zip");
        try {
            try (PatchAssembler patchAssembler = new PatchAssembler(patch, target)) {
                assemble.assemble(patchAssembler);
                // close() writes the parts after all data entries and closes the stream before
                // the file is handed on.
            }
        } catch (IOException | RuntimeException e) {
            // remove on failure
            target.delete();
            throw e;
        }
        // The archive is returned unopened; callers call open() to read its parts.
        return new Archive(target, true);
    }

    /**
     * Generuje paczkę i zwraca ją do rozpakowanego pliku
     *
     * @param patch    Metadane paczki
     * @param target   Plik, do którego ma być zapisana paczka
     * @param assemble Wypełniacz paczki
     * @return Zapakowana paczka w podanym pliku
     * @throws IOException
     */
    public static Archive assemble(PatchMeta patch, File target, PatchAssembler.Assemble assemble)
            throws IOException {
        // Unlike the temporary variant, a failure here leaves a partly written target file behind.
        try (PatchAssembler patchAssembler = new PatchAssembler(patch, target)) {
            assemble.assemble(patchAssembler);
        }

        return new Archive(target);
    }
}
