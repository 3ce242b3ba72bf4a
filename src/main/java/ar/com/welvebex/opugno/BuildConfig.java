package ar.com.welvebex.opugno;

// Auto-generated file. Do not modify.
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ar.com.welvebex.opugno";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "opugno3";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "Opugno (3) 15";
  public static final String agencia = "oppugno3";
  public static final String url_sct_app = "https://servidor.example/app3/sct_app_choferes.php";
  public static final String url_sct_civ = "https://servidor.example/app3/sct_civ.php";
  public static final String url_sct_viajes = "https://servidor.example/app3/sct_viajes.php";
  public static final String url_sct_chats = "https://servidor.example/app3/sct_chats.php";
  public static final String url_login = "https://servidor.example/app3/sct_sesion_c.php";
  public static final String cfg_file    = "opugno.txt";
  public static final String url_sct_gcm = "https://servidor.example/app3/sct_gcm.php";
  public static final String url_sct_gps = "https://servidor.example/app3/sct_gps.php";
  public static final String url_audio = "https://servidor.example/app3/audio_user/";
  public static final String url_fotos = "https://servidor.example/app3/imagenes_user/";
}
