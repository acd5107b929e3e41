/*
 * Handles PlusWorkflow patches: PlusPatch3Transformer decides whether a file is this format and
 * rebuilds it into an Archive, whose file is then copied to the caller's stream. Versions are
 * plain integers. readIndex opens an existing patch archive on its own to read its index.
 */
package com.valdador.autoupdate.patch.plusworkflow;

import com.valdador.autoupdate.patch.PatchHandler;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.pluspatch.PlusPatch3Transformer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class PlusWorkflowPatchFormat implements PatchHandler {

    @Override
    public boolean transforms(File file) {
        return PlusPatch3Transformer.isPlusPatch3(file);
    }

    @Override
    public void transform(PatchMeta meta, File fromFile, OutputStream outputStream) throws IOException {
        // The transformed Archive is closed once its file has been copied, including when the copy
        // throws.
        try (Archive transformedPatch = archive(meta, fromFile)) {
            FileUtils.copyFile(transformedPatch.getFile(), outputStream);
        }
    }

    private Archive archive(PatchMeta meta, File rawPatch) throws IOException {
        PlusPatch3Transformer plusPatch = new PlusPatch3Transformer(meta, rawPatch);
        return plusPatch.transform();
    }

    @Override
    public int compare(String lhsVersion, String rhsVersion) {
        // Versions must be decimal integers, so "10" against "9" gives a positive result where a
        // text comparison would not; a value like "3.1" throws NumberFormatException.
        return Integer.compare(Integer.parseInt(lhsVersion), Integer.parseInt(rhsVersion));
    }

    @SneakyThrows
    public Index readIndex(File patchArchive) {
        try (Archive archive = new Archive(patchArchive)) {
            // The archive is opened before its index is read, and close() runs when the try ends;
            // @SneakyThrows lets checked exceptions escape without a throws clause.
            archive.open();
            return archive.getIndex();
        }
    }
}
