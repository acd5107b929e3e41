/*
 * Records which paths were added, updated or deleted, and folds two successive changelogs into one
 * net changelog. Because each set is filled through the @Singular builder, no field is ever null,
 * so none() gives three empty sets.
 */
package com.valdador.autoupdate.plusworkflow.update;

import com.google.common.collect.Sets;
import com.valdador.autoupdate.plusworkflow.util.Predicates;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class Changelog {

    @Singular("added")
    Set<String> added;
    @Singular("updated")
    Set<String> updated;
    @Singular("deleted")
    Set<String> deleted;

    public static Changelog none() {
        return Changelog.builder().build();
    }

    public boolean isDeleted(String path) {
        return deleted.contains(path);
    }

    public boolean isAdded(String path) {
        return added.contains(path);
    }

    /**
     * Treats next as applied after this. A path added and then deleted drops out of all three
     * sets, an added path that is later updated stays only in added, and a path deleted and then
     * re-added becomes updated. Example: this adds a and deletes b, next deletes a and adds b, so
     * the result holds only b, in updated.
     */
    public Changelog merge(Changelog next) {
        Set<String> added = Stream.of(this.added, next.getAdded())
                .flatMap(Set::stream)
                .filter(Predicates.not(next::isDeleted))
                .filter(Predicates.not(this::isDeleted))
                .collect(Collectors.toSet());

        // paths deleted here and re-added by the next changelog count as updated
        Set<String> maybeUpdated = this.deleted.stream()
                .filter(next::isAdded)
                .collect(Collectors.toSet());

        Set<String> updated = Stream.of(this.updated, next.getUpdated())
                .flatMap(Set::stream)
                .filter(Predicates.not(this::isAdded))
                .filter(Predicates.not(next::isDeleted))
                .collect(Collectors.toSet());

        // A path updated here and deleted by next ends up in this set rather than in updated.
        Set<String> deleted = Stream.of(this.deleted, next.getDeleted())
                .flatMap(Set::stream)
                .filter(Predicates.not(next::isAdded))
                .filter(Predicates.not(this::isAdded))
                .collect(Collectors.toSet());

        return Changelog.builder()
                .added(added)
                .updated(Sets.union(updated, maybeUpdated))
                .deleted(deleted)
                .build();
    }
}
