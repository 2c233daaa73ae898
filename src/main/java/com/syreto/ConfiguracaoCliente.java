package com.syreto;

/**
 * Build settings of the app; versaoApp is the manifest's versionName.
 */
public class ConfiguracaoCliente {

    /**
     * A literal, so it does not follow the manifest on its own; change both together.
     */
    public static final String versaoApp = "1.0";
}
