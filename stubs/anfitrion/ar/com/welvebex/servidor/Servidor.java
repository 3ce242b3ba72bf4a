package ar.com.welvebex.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the agency's dispatch server, which no machine here has: the sct_*.php actions
 * the app calls, over HTTPS at servidor.example:443 on this machine (the build points that name
 * at 127.0.0.1 and trusts the key it makes, see build/android.sh). Its agency, zones, options,
 * drivers, trips and base messages come from datos.json beside it; it keeps what the app sends
 * (tokens, chats, voice files, positions, address changes, device reports) while it runs.
 * iniciar() brings it up once per process; reiniciar() goes back to the data file.
 */
public final class Servidor {

    private static final String DATOS = "stubs/anfitrion/datos.json";
    private static boolean sIniciado = false;
    private static HttpsServer sServidor;

    private static JSONObject sDatos;
    /** What the app sent, by name: tokens, posiciones, informes, pruebas. */
    public static final Map<String, JSONArray> sRecibido = new HashMap<>();
    private static final Map<String, byte[]> sAudios = new HashMap<>();
    private static int sProximo_id;

    private Servidor() {
    }

    public static synchronized void iniciar() throws Exception {
        if (sIniciado) {
            return;
        }
        reiniciar();
        char[] lc_clave = "opugno".toCharArray();
        KeyStore lc_ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/servidor.jks")) {
            lc_ks.load(in, lc_clave);
        }
        KeyManagerFactory lc_kmf = KeyManagerFactory.getInstance("SunX509");
        lc_kmf.init(lc_ks, lc_clave);
        SSLContext lc_ssl = SSLContext.getInstance("TLS");
        lc_ssl.init(lc_kmf.getKeyManagers(), null, null);
        try {
            sServidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            sServidor.setHttpsConfigurator(new HttpsConfigurator(lc_ssl));
            sServidor.createContext("/app3/", Servidor::atender);
            sServidor.start();
        } catch (BindException e) {
            throw new IllegalStateException("servidor.example:443 ya está en uso", e);
        }
        sIniciado = true;
    }

    public static synchronized void reiniciar() throws Exception {
        sDatos = new JSONObject(new String(Files.readAllBytes(Paths.get(DATOS)), StandardCharsets.UTF_8));
        sRecibido.clear();
        sAudios.clear();
        sProximo_id = 1;
        JSONArray lc_viajes = sDatos.getJSONArray("viajes");
        for (int i = 0; i < lc_viajes.length(); i++) {
            JSONObject lc_viaje = lc_viajes.getJSONObject(i);
            JSONArray lc_dirs = lc_viaje.getJSONArray("direcciones");
            for (int j = 0; j < lc_dirs.length(); j++) {
                numerar(lc_viaje, lc_dirs.getJSONObject(j), j);
            }
        }
    }

    /** The server goes down (out of reach) until iniciar. */
    public static synchronized void detener() {
        sServidor.stop(0);
        sIniciado = false;
    }

    /** A driver of the data file, for the base to change (its state, its trip) as the agency does. */
    public static synchronized JSONObject chofer(int par_id) throws JSONException {
        return buscar("choferes", "id", par_id);
    }

    /** A trip of the data file, for the base to change (its driver, its record). */
    public static synchronized JSONObject viaje(int par_id) throws JSONException {
        return buscar("viajes", "id_viaje", par_id);
    }

    private static void numerar(JSONObject par_viaje, JSONObject par_dir, int par_orden) throws JSONException {
        par_dir.put("id_viaje", par_viaje.getInt("id_viaje"));
        par_dir.put("id_viaje_r", sProximo_id++);
        par_dir.put("orden_viaje_r", par_orden + 1);
    }

    private static void atender(HttpExchange par_ex) {
        try {
            String lc_ruta = par_ex.getRequestURI().getPath();
            byte[] lc_cuerpo = leer(par_ex.getRequestBody());
            byte[] lc_respuesta;
            String lc_tipo = "application/json; charset=utf-8";
            synchronized (Servidor.class) {
                if (lc_ruta.startsWith("/app3/audio_user/")) {
                    lc_respuesta = sAudios.get(lc_ruta.substring("/app3/audio_user/".length()));
                    lc_tipo = "audio/mp4";
                } else {
                    Map<String, Object> lc_campos = campos(par_ex.getRequestHeaders().getFirst("Content-Type"), lc_cuerpo);
                    JSONObject lc_json = responder(lc_ruta.substring("/app3/".length()), lc_campos);
                    lc_respuesta = lc_json == null ? null : lc_json.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            if (lc_respuesta == null) {
                par_ex.sendResponseHeaders(404, -1);
            } else {
                par_ex.getResponseHeaders().set("Content-Type", lc_tipo);
                par_ex.sendResponseHeaders(200, lc_respuesta.length);
                try (OutputStream out = par_ex.getResponseBody()) {
                    out.write(lc_respuesta);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                par_ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            par_ex.close();
        }
    }

    private static byte[] leer(InputStream in) throws Exception {
        ByteArrayOutputStream lc_out = new ByteArrayOutputStream();
        byte[] lc_buf = new byte[8192];
        for (int n; (n = in.read(lc_buf)) > 0; ) {
            lc_out.write(lc_buf, 0, n);
        }
        return lc_out.toByteArray();
    }

    /** Form fields of a url-encoded or multipart body; a file part's value is its bytes. */
    private static Map<String, Object> campos(String par_tipo, byte[] par_cuerpo) throws Exception {
        Map<String, Object> lc_campos = new HashMap<>();
        String lc_texto = new String(par_cuerpo, StandardCharsets.ISO_8859_1);
        if (par_tipo != null && par_tipo.startsWith("multipart/form-data")) {
            String lc_limite = "--" + par_tipo.substring(par_tipo.indexOf("boundary=") + 9).replace("\"", "");
            for (String lc_parte : lc_texto.split(java.util.regex.Pattern.quote(lc_limite))) {
                int lc_fin_cab = lc_parte.indexOf("\r\n\r\n");
                int lc_nombre = lc_parte.indexOf("name=\"");
                if (lc_fin_cab < 0 || lc_nombre < 0 || lc_nombre > lc_fin_cab) {
                    continue;
                }
                String lc_campo = lc_parte.substring(lc_nombre + 6, lc_parte.indexOf('"', lc_nombre + 6));
                String lc_valor = lc_parte.substring(lc_fin_cab + 4, lc_parte.length() - 2);
                boolean lc_archivo = lc_parte.substring(0, lc_fin_cab).contains("filename=");
                byte[] lc_bytes = lc_valor.getBytes(StandardCharsets.ISO_8859_1);
                lc_campos.put(lc_campo, lc_archivo ? lc_bytes : new String(lc_bytes, StandardCharsets.UTF_8));
            }
        } else {
            for (String lc_par : lc_texto.split("&")) {
                int lc_igual = lc_par.indexOf('=');
                if (lc_igual > 0) {
                    lc_campos.put(URLDecoder.decode(lc_par.substring(0, lc_igual), "UTF-8"),
                            URLDecoder.decode(lc_par.substring(lc_igual + 1), "UTF-8"));
                }
            }
        }
        return lc_campos;
    }

    private static String texto(Map<String, Object> par_campos, String par_nombre) {
        Object lc_valor = par_campos.get(par_nombre);
        return lc_valor == null ? "" : lc_valor.toString().trim();
    }

    private static int entero(Map<String, Object> par_campos, String par_nombre) {
        try {
            return Integer.parseInt(texto(par_campos, par_nombre));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double real(Map<String, Object> par_campos, String par_nombre) {
        try {
            return Double.parseDouble(texto(par_campos, par_nombre));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static JSONObject error(int par_n_error, String par_msg) throws JSONException {
        return new JSONObject().put("n_error", par_n_error).put("msg", par_msg);
    }

    private static JSONObject ok() throws JSONException {
        return error(0, "ok");
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void guardar(String par_que, Map<String, Object> par_campos) {
        JSONObject lc_reg = new JSONObject();
        for (Map.Entry<String, Object> e : par_campos.entrySet()) {
            try {
                lc_reg.put(e.getKey(), e.getValue() instanceof byte[] ? "(archivo)" : e.getValue());
            } catch (JSONException ignored) {
                // a null key never comes from a form
            }
        }
        sRecibido.computeIfAbsent(par_que, k -> new JSONArray()).put(lc_reg);
    }

    private static JSONObject buscar(String par_lista, String par_clave, int par_valor) throws JSONException {
        JSONArray lc_lista = sDatos.getJSONArray(par_lista);
        for (int i = 0; i < lc_lista.length(); i++) {
            if (lc_lista.getJSONObject(i).getInt(par_clave) == par_valor) {
                return lc_lista.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject responder(String par_script, Map<String, Object> par_campos) throws JSONException {
        int lc_accion = entero(par_campos, "accion");
        JSONObject lc_chofer = buscar("choferes", "id", entero(par_campos, "id_chofer_app"));
        switch (par_script + " " + lc_accion) {
            case "sct_app_choferes.php 1":
                return iniciar_sesion(par_campos);
            case "sct_app_choferes.php 8":
                return datos_de_la_app();
            case "sct_app_choferes.php 9":
                return viajes_del_chofer(lc_chofer);
            case "sct_app_choferes.php 10":
                guardar("informes", par_campos);
                return ok();
            case "sct_app_choferes.php 1000":
                guardar("pruebas", par_campos);
                return ok();
            case "sct_viajes.php 52":
                return estado_del_chofer(lc_chofer);
            case "sct_viajes.php 203":
            case "sct_viajes.php 205":
            case "sct_viajes.php 206":
                return direcciones(lc_accion, par_campos);
            case "sct_chats.php 3":
                return enviar_chat(lc_chofer, par_campos);
            case "sct_chats.php 100":
                return conversacion(lc_chofer);
            case "sct_gcm.php 1":
                JSONObject lc_del_token = buscar("choferes", "id", entero(par_campos, "id_contacto_app"));
                if (lc_del_token == null || texto(par_campos, "id_gcm").isEmpty()) {
                    return error(1, "Chofer o token desconocido");
                }
                lc_del_token.put("fcm_token", texto(par_campos, "id_gcm"));
                guardar("tokens", par_campos);
                return ok().put("insert_id", sRecibido.get("tokens").length());
            case "sct_gps.php 1":
                guardar("posiciones", par_campos);
                return ok().put("insert_id", sRecibido.get("posiciones").length());
            default:
                return null;
        }
    }

    private static JSONObject iniciar_sesion(Map<String, Object> par_campos) throws JSONException {
        String lc_user = texto(par_campos, "user_cuenta");
        if (lc_user.isEmpty()) {
            return error(6, "usuario vacío");
        }
        if (texto(par_campos, "pwd_cuenta").isEmpty()) {
            return error(7, "contraseña vacía");
        }
        JSONArray lc_choferes = sDatos.getJSONArray("choferes");
        for (int i = 0; i < lc_choferes.length(); i++) {
            JSONObject lc_chofer = lc_choferes.getJSONObject(i);
            if (lc_chofer.getString("user").equals(lc_user)) {
                if (!lc_chofer.getString("pwd").equals(texto(par_campos, "pwd_cuenta"))) {
                    return error(2, "contraseña incorrecta");
                }
                lc_chofer.put("fcm_token", texto(par_campos, "fcm_token"));
                JSONObject lc_resp = estado_del_chofer(lc_chofer)
                        .put("id_operador", lc_chofer.getInt("id"))
                        .put("mos_user", lc_chofer.getString("mos_user"))
                        .put("actualizacion_fcm_token", ahora())
                        .put("app_data", datos_de_la_app());
                if (lc_chofer.getInt("id_estado_del_chofer") <= 10) {
                    lc_resp.remove("id_viaje_actual");
                    lc_resp.remove("reg_viaje_actual");
                }
                return lc_resp;
            }
        }
        return error(1, "usuario desconocido");
    }

    private static JSONObject datos_de_la_app() throws JSONException {
        JSONArray lc_opciones = new JSONArray();
        JSONObject lc_vop = sDatos.getJSONObject("opciones");
        for (Iterator<String> it = lc_vop.keys(); it.hasNext(); ) {
            String lc_nombre = it.next();
            lc_opciones.put(new JSONObject().put("nom_vop_master", lc_nombre).put("valor_vop_op", lc_vop.getString(lc_nombre)));
        }
        JSONObject lc_agencia = sDatos.getJSONObject("agencia");
        return ok()
                .put("regs_opciones_app", lc_opciones.toString())
                .put("regs_zonas", sDatos.getJSONArray("zonas").toString())
                .put("cfg_29000_u_zonas", lc_agencia.getString("cfg_29000_u_zonas"))
                .put("lat_agencia", lc_agencia.getDouble("lat_agencia"))
                .put("lng_agencia", lc_agencia.getDouble("lng_agencia"));
    }

    /** A trip as the app reads it (Ad_viajes, Ac_detalle_viaje): without its addresses. */
    private static JSONObject registro(JSONObject par_viaje) throws JSONException {
        JSONObject lc_reg = new JSONObject(par_viaje.toString());
        lc_reg.remove("direcciones");
        lc_reg.remove("id_chofer");
        return lc_reg;
    }

    private static JSONObject viajes_del_chofer(JSONObject par_chofer) throws JSONException {
        if (par_chofer == null) {
            return error(1, "Chofer desconocido");
        }
        JSONArray lc_regs = new JSONArray();
        JSONArray lc_viajes = sDatos.getJSONArray("viajes");
        for (int i = 0; i < lc_viajes.length(); i++) {
            if (lc_viajes.getJSONObject(i).getInt("id_chofer") == par_chofer.getInt("id")) {
                lc_regs.put(registro(lc_viajes.getJSONObject(i)));
            }
        }
        return ok().put("total_registros", lc_regs.length()).put("registros", lc_regs);
    }

    private static JSONObject estado_del_chofer(JSONObject par_chofer) throws JSONException {
        if (par_chofer == null) {
            return error(1, "Chofer desconocido");
        }
        JSONObject lc_zona = buscar("zonas", "cod_zona", par_chofer.getInt("id_zona"));
        JSONObject lc_viaje = buscar("viajes", "id_viaje", par_chofer.getInt("id_viaje_actual"));
        JSONObject lc_resp = ok()
                .put("id_estado_del_chofer", par_chofer.getInt("id_estado_del_chofer"))
                .put("orden", par_chofer.getInt("orden"))
                .put("id_zona", par_chofer.getInt("id_zona"))
                .put("cod_zona", lc_zona.getInt("cod_zona"))
                .put("nom_zona", lc_zona.getString("nom_zona"))
                .put("id_viaje_actual", lc_viaje == null ? 0 : lc_viaje.getInt("id_viaje"))
                .put("reg_viaje_actual", lc_viaje == null ? "" : registro(lc_viaje).toString())
                .put("horario_viaje", lc_viaje == null ? "" : lc_viaje.getString("horario_viaje"))
                .put("tiene_cc", lc_viaje == null ? 0 : lc_viaje.getInt("tiene_cc"))
                .put("hh_espera_viaje", lc_viaje == null ? 0 : lc_viaje.getInt("hh_espera_viaje"))
                .put("mm_espera_viaje", lc_viaje == null ? 0 : lc_viaje.getInt("mm_espera_viaje"))
                .put("u_firma", lc_viaje == null ? 0 : lc_viaje.getInt("u_firma"));
        JSONArray lc_dirs = lc_viaje == null ? new JSONArray() : lc_viaje.getJSONArray("direcciones");
        return lc_resp.put("total_direcciones_r", lc_dirs.length()).put("regs_direcciones_r", lc_dirs.toString());
    }

    private static JSONObject direcciones(int par_accion, Map<String, Object> par_campos) throws JSONException {
        JSONObject lc_viaje = buscar("viajes", "id_viaje", entero(par_campos, "id_viaje"));
        if (lc_viaje == null) {
            return error(1, "Viaje desconocido");
        }
        JSONArray lc_dirs = lc_viaje.getJSONArray("direcciones");
        if (par_accion == 203 || par_accion == 206) {
            String lc_destino = texto(par_campos, "destino");
            if (lc_destino.isEmpty()) {
                return error(3, "La dirección está vacía");
            }
            JSONObject lc_dir = null;
            if (par_accion == 206) {
                lc_dir = new JSONObject();
                numerar(lc_viaje, lc_dir, lc_dirs.length());
                lc_dirs.put(lc_dir);
            } else {
                for (int i = 0; i < lc_dirs.length(); i++) {
                    if (lc_dirs.getJSONObject(i).getInt("id_viaje_r") == entero(par_campos, "id_viaje_r")) {
                        lc_dir = lc_dirs.getJSONObject(i);
                    }
                }
                if (lc_dir == null) {
                    return error(2, "Dirección desconocida");
                }
            }
            lc_dir.put("direccion_viaje_r", lc_destino)
                    .put("lat_viaje_r", real(par_campos, "lat_destino"))
                    .put("lng_viaje_r", real(par_campos, "lng_destino"));
            lc_viaje.put("destino_viaje", lc_dirs.getJSONObject(lc_dirs.length() - 1).getString("direccion_viaje_r"));
        }
        return ok().put("regs_direcciones_r", lc_dirs.toString());
    }

    private static JSONObject enviar_chat(JSONObject par_chofer, Map<String, Object> par_campos) throws JSONException {
        if (par_chofer == null) {
            return error(1, "Chofer desconocido");
        }
        JSONObject lc_chat = new JSONObject()
                .put("id_chofer", par_chofer.getInt("id"))
                .put("id_tipo_chat", entero(par_campos, "id_tipo_chat"))
                .put("chat_del_chofer", 1)
                .put("texto_chat", texto(par_campos, "texto_chat"))
                .put("fh_creado_chat", ahora())
                .put("mos_operador_chat", par_chofer.getString("mos_user"))
                .put("archivo_chat", "");
        if (entero(par_campos, "id_tipo_chat") == 2) {
            Object lc_voz = par_campos.get("voice_file");
            if (!(lc_voz instanceof byte[])) {
                return error(4, "Falta el archivo de voz");
            }
            String lc_archivo = "chofer_" + par_chofer.getInt("id") + "_" + (sAudios.size() + 1) + ".mp3";
            sAudios.put(lc_archivo, (byte[]) lc_voz);
            lc_chat.put("archivo_chat", lc_archivo);
        } else if (lc_chat.getString("texto_chat").isEmpty()) {
            return error(3, "El mensaje está vacío");
        }
        sDatos.getJSONArray("chats").put(lc_chat);
        return ok().put("reg_chat", lc_chat.toString());
    }

    private static JSONObject conversacion(JSONObject par_chofer) throws JSONException {
        if (par_chofer == null) {
            return error(1, "Chofer desconocido");
        }
        JSONArray lc_regs = new JSONArray();
        JSONArray lc_chats = sDatos.getJSONArray("chats");
        for (int i = 0; i < lc_chats.length(); i++) {
            if (lc_chats.getJSONObject(i).getInt("id_chofer") == par_chofer.getInt("id")) {
                lc_regs.put(lc_chats.getJSONObject(i));
            }
        }
        return ok().put("total_registros", lc_regs.length()).put("registros", lc_regs);
    }
}
