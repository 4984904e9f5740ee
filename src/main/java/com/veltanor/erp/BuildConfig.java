package com.veltanor.erp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.veltanor.erp";
  public static final String BUILD_TYPE = "release";
  public static final String SERVIDOR_DEFECTO = "https://servidor.example";
  // Dirección del equipo anfitrión vista desde el emulador de Android.
  public static final String SERVIDOR_LOCAL = "http://10.0.2.2:8808";
  public static final boolean USAR_SERVIDOR_LOCAL = false;
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
}
