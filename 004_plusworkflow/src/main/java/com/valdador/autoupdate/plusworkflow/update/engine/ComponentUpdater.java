/*
 * Exposes the collection of component updates an updater makes available.
 */
package com.valdador.autoupdate.plusworkflow.update.engine;

import java.util.Collection;

public interface ComponentUpdater {

    Collection<ComponentUpdate> getComponents();
}
