/*
 * Holds a shared constant naming the Glowroot transaction type used for plugin auto-updates.
 */
package com.valdador.autoupdate.patch.glowroot;

public class GlowrootTransactionTypes {

    public static final String AUTO_UPDATE_PLUGIN = "Auto update - plugin";

}
