/*
 * An Android map screen, built on a Google Maps fragment, that shows markers for the driver's
 * position, the client's position and the current trip's origin and destination. It reads these
 * from the "opugno.txt" shared preferences and from static fields of Ac_global. onCreate asks for
 * the map asynchronously and wires the toolbar buttons. Until onMapReady stores the map in mMap,
 * every drawing method stops before touching markers. onResume and onPause record the foreground
 * state and register or unregister a local broadcast receiver, whose action codes refresh the
 * toolbar icons or move markers. Each marker field is created once on first need and afterwards
 * only repositioned by whichever method runs next.
 */
package ar.com.welvebex.opugno;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnMapReadyCallback lets the map requested in onCreate come back through onMapReady
 * on this same instance.
 */
public class Ac_mapa extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Stays null until onMapReady runs, so every drawing method checks it before adding or moving
	 * markers.
	 */
	GoogleMap mMap;
	SupportMapFragment mapFragment;
	/**
	 * These four marker fields are shared by all drawing methods. The first method to need a
	 * marker adds it with its own title, and later calls only call setPosition. A marker whose
	 * coordinates later read back as 0.0 stays where it was last placed.
	 */
	private Marker lc_marker_ubicacion_actual_chofer;
	private Marker lc_marker_ubicacion_actual_cliente;
	/**
	 * Zoom level used for every single-point camera move (initial position, origin, destination,
	 * driver, client). Multi-point views use bounds instead.
	 */
	private Integer mZoom = 15;
	/**
	 * Refreshed from preference "id_estado_actual" on each mapa_leer_datos call.
	 */
	private Integer lc_id_estado_actual = 0;
	/**
	 * Trip id from preference "id_viaje_actual". The value 0 means no trip, and origin and
	 * destination are only read and drawn while it is above 0.
	 */
	private Integer lc_id_viaje_actual = 0;
	private LatLng coord_iniciales;
	/**
	 * Throughout this class the value 0.0 means "unknown position". A point is drawn only when
	 * both its latitude and longitude differ from 0.0.
	 */
	private Double mLat_chofer = 0.0;
	private Double mLng_chofer = 0.0;
	private Marker marker_origen;
	/**
	 * Origin comes from the first stored address record and destination from the last. See
	 * mapa_leer_datos.
	 */
	private String mDir_origen = "";
	private Double mLat_origen = 0.0;
	private Double mLng_origen = 0.0;
	private Marker marker_destino;
	private String mDir_destino = "";
	private Double mLat_destino = 0.0;
	private Double mLng_destino = 0.0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ly_mapa);
		// The fragment must exist in ly_mapa under id map. The map itself arrives later through
		// onMapReady, not here.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		// Boton back
		ImageView b = (ImageView) findViewById(R.id.b_x_bar_back);
		// The back button only finishes this activity, returning to whatever screen is below it on
		// the stack.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e(Ac_global.mLog, "b_x_bar_back click");
				Ac_mapa.this.finish();
			}
		});

		// Boton auto, estado de la app
		b = (ImageView) findViewById(R.id.b_x_bar_car);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e("Ac_estado", "b_x_bar_car click");
				// Opens Ac_estado. On API 16 (JELLY_BEAN) and later it uses a scale-up animation
				// from the tapped icon's bounds; older devices start it plainly. This activity
				// then finishes, so it is not left behind on the back stack.
				Intent intent = new Intent(getApplicationContext(), Ac_estado.class);
				if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
					startActivity(intent, options.toBundle());
				} else {
					startActivity(intent);
				}
				Ac_mapa.this.finish();
			}
		});

		// Boton chat
		b = (ImageView) findViewById(R.id.b_x_bar_chat);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e("Ac_estado", "b_x_bar_chat click");
				// Same pattern as the car button, but opens Ac_chat and then finishes this
				// activity.
				Intent intent = new Intent(getApplicationContext(), Ac_chat.class);
				if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
					startActivity(intent, options.toBundle());
				} else {
					startActivity(intent);
				}
				Ac_mapa.this.finish();
			}
		});

		// Boton imagen completa
		b = (ImageView) findViewById(R.id.b_mapa_imagen_completa);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e(Ac_global.mLog, "lc_b_imagen_completa click");
				// Fits every known point (trip endpoints, driver, client) into one camera view.
				mapa_imagen_completa();
			}
		});        
		
		// Boton ubicacion actual chofer
		b = (ImageView) findViewById(R.id.b_mapa_ubicacion_actual);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e(Ac_global.mLog, "lc_b_ubicacion_chofer click");
				// Passing 0.0, 0.0 makes the method fall back to the position saved in
				// preferences. Passing true makes it center the camera on the driver.
				mapa_actualizar_ubicacion_chofer(0.0, 0.0, true);
			}
		});

		// Boton origen y destino del viaje
		b = (ImageView) findViewById(R.id.b_mapa_origen_y_destino);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e(Ac_global.mLog, "lc_b_mapa_origen_y_destino click");
				mapa_origen_y_destino();
			}
		});

		// Boton origen del viaje
		b = (ImageView) findViewById(R.id.b_mapa_origen);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e(Ac_global.mLog, "lc_b_mapa_origen click");
				mapa_origen();
			}
		});

		// Boton destino del viaje
		b = (ImageView) findViewById(R.id.b_mapa_destino);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e(Ac_global.mLog, "lc_b_mapa_destino click");
				mapa_destino();
			}
		});

    } // onCreate

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.e(Ac_global.mLog, "Ac_mapa onMapReady");
		// Every drawing method depends on this assignment, because before it mMap is null and they
		// return early.
		mMap = googleMap;
		mMap.getUiSettings().setZoomControlsEnabled(true);
		// Ultima ubicacion conocida del chofer
		if(Ac_global.last_location != null) {
			Double lat = Ac_global.last_location.getLatitude();
			Double lng = Ac_global.last_location.getLongitude();
			coord_iniciales = new LatLng(lat, lng);
		
		} else {
			coord_iniciales = new LatLng(Ac_global.g_lat_agencia, Ac_global.g_lng_agencia);
		
		} // if
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord_iniciales, mZoom));	
	} // onMapReady

	
    @Override
    public void onResume() {
        super.onResume();
		Log.e(Ac_global.mLog, "Ac_mapa onResume");
		// The foreground state and the current window name are kept twice: in static fields for
		// in-process readers and in preferences for readers that only see the file. commit writes
		// synchronously, so the values are stored before onResume continues.
		Ac_global.estado_de_la_app = "foreground";
		Ac_global.ventana_actual = "Ac_mapa";
		SharedPreferences settings = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();	
		editor.putString("estado_de_la_app", "foreground");
		editor.putString("ventana_actual", "Ac_mapa");
	    editor.commit();

		// Establecer las imagenes de la x_bar
		mapa_refresh_x_bar(); 
		// Activar el broadcast_receiver br_ac_mapa
		LocalBroadcastManager.getInstance(this).registerReceiver(br_ac_mapa, new IntentFilter("ar.com.welvebex.msg"));		

    } // onResume


    @Override
    public void onPause() {
        super.onPause();
		Log.e(Ac_global.mLog, "Ac_mapa onPause");
		// Mirrors onResume, marking the app as background with no current window in both places.
		Ac_global.estado_de_la_app = "background";
		Ac_global.ventana_actual = "ninguna";
		SharedPreferences settings = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();	
		editor.putString("estado_de_la_app", "background");
		editor.putString("ventana_actual", "ninguna");
	    editor.commit();
	    // Desactivar el broadcast_receiver br_ac_mapa
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(br_ac_mapa);

    } // onPause


	/** Broadcast receiver *******************************************************************/
	private BroadcastReceiver br_ac_mapa = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			Log.d(Ac_global.mLog, "br_ac_mapa onReceive");
			// An intent sent with no extras at all gives a null bundle here, not an empty one.
			Bundle extras = intent.getExtras();
			// --------------------------------------------------------------------------------------
			// Error
			// --------------------------------------------------------------------------------------
			if (extras.isEmpty()) {
				Log.d(Ac_global.mLog, "br_ac_mapa extras esta vacio");
				return;
			} // if
			// --------------------------------------------------------------------------------------
			// Acciones 
			// --------------------------------------------------------------------------------------
			Integer lc_accion_recibida = extras.getInt("accion", 0);
			switch (lc_accion_recibida) {
				// Cases 1003 and 1001 only show a toast and refresh the toolbar icons. The icons
				// reread the counts from preferences, so the sender must store them there before
				// broadcasting.
				case 1003:
					Toast.makeText(Ac_mapa.this, "Nuevo mensaje de chat!", Toast.LENGTH_SHORT).show();
					Log.e(Ac_global.mLog, "br_ac_mapa chat recibido");
					mapa_refresh_x_bar();
					break;
				case 1001:
					Toast.makeText(Ac_mapa.this, "Propuesta de viaje", Toast.LENGTH_SHORT).show();
					Log.e(Ac_global.mLog, "br_ac_mapa propuesta de viaje");
					mapa_refresh_x_bar();
					break;
				// Missing "lat_chofer" or "lng_chofer" extras read as 0.0. Then
				// mapa_actualizar_ubicacion_chofer falls back to the saved position. Centering is
				// off, so a live update never moves the camera away from where the user panned.
				case 100:
					// Actualizar ubicacion del chofer
					Log.e(Ac_global.mLog, "br_ac_mapa actualizar ubicación del chofer");
					Double lc_mLat_chofer = extras.getDouble("lat_chofer");
					Double lc_mLng_chofer = extras.getDouble("lng_chofer");
					mapa_actualizar_ubicacion_chofer(lc_mLat_chofer, lc_mLng_chofer, false);
					break;
				// The client position is not carried in the intent. The method reads it from
				// Ac_global.g_lat_cliente and g_lng_cliente, which must already be set.
				case 1007:
					// Actualizar ubicacion del cliente
					Log.e(Ac_global.mLog, "br_ac_mapa actualizar ubicación del cliente");
					mapa_actualizar_ubicacion_cliente(false);
					break;
				default:
					Log.e(Ac_global.mLog, "br_ac_mapa lc_accion no contemplada = " + lc_accion_recibida);
			} // switch
    	} // onReceive
	}; // br_ac_mapa

	/** *******************************************************************
	 * mapa_refresh_x_bar : Carga las imagenes de chat y car de la x_bar
	 */
	protected void mapa_refresh_x_bar() {
		// --------------------------------------------------------------------------------------
		// Leer sharedpreferences propuestas de viajes pendientes y mensajes de chat pendientes
		// --------------------------------------------------------------------------------------
		SharedPreferences settings = getSharedPreferences("opugno.txt", MODE_PRIVATE);
		// Any count other than 0 switches the matching icon to its green variant. Both counts
		// default to 0 when the key was never written.
		Integer lc_l_chats_pendientes = settings.getInt("chats_pendientes", 0);
		Integer lc_l_propuestas_de_viaje = settings.getInt("propuestas_de_viaje", 0);
		ImageView lc_b_car = (ImageView) findViewById(R.id.b_x_bar_car);
		ImageView lc_b_chat = (ImageView) findViewById(R.id.b_x_bar_chat);
		// --------------------------------------------------------------------------------------
		// Cambiar imagen del chat
		// --------------------------------------------------------------------------------------
		if (lc_l_chats_pendientes.equals(0)) {
			lc_b_chat.setImageResource(R.drawable.ic_chat_black_48dp);
		} else {
			lc_b_chat.setImageResource(R.drawable.ic_chat_verde_48dp);
		} // if
		// --------------------------------------------------------------------------------------
		// Cambiar imagen del car
		// --------------------------------------------------------------------------------------
		if (lc_l_propuestas_de_viaje.equals(0)) {
			lc_b_car.setImageResource(R.drawable.ic_directions_car_black_48dp);
		} else {
			lc_b_car.setImageResource(R.drawable.ic_directions_car_green_48dp);
		} // if
	} // mapa_refresh_x_bar



	/** *******************************************************************
	 * mapa_imagen_completa
	 */
	public void mapa_imagen_completa() {
		// This returns early when the map fragment was not found in the layout, or its map is not
		// ready yet, so none of the markers below are created.
		if (mapFragment == null || mMap == null) {
			return;
		}// if 
		// --------------------------------------------------------------------------------------
		// Leer datos 
		// --------------------------------------------------------------------------------------
		mapa_leer_datos();
		// Set once any point is added. LatLngBounds.Builder.build throws IllegalStateException
		// when nothing was included, so the flag guards the build call below.
		Boolean lc_l_hay_datos = false;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// --------------------------------------------------------------------------------------
		// Origen del viaje
		// --------------------------------------------------------------------------------------
		if (lc_id_viaje_actual > 0) {
			if (!mLat_origen.equals(0.0) && !mLng_origen.equals(0.0)) {
				lc_l_hay_datos = true;
	   			LatLng lc_latlng = new LatLng(mLat_origen, mLng_origen);
	   			if (marker_origen == null) {
	   				MarkerOptions lc_marker_options = new MarkerOptions();
			        lc_marker_options.position(lc_latlng);
			        lc_marker_options.title("Origen: " + mDir_origen);
			        lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_a));
					marker_origen = mMap.addMarker(lc_marker_options);
				} else {
					marker_origen.setPosition(lc_latlng);	
				} // if	
				builder.include(lc_latlng);
			} // if
			if (!mLat_destino.equals(0.0) && !mLng_destino.equals(0.0)) {
				lc_l_hay_datos = true;
	   			LatLng lc_latlng = new LatLng(mLat_destino, mLng_destino);
	   			if (marker_destino == null) {
	   				MarkerOptions lc_marker_options = new MarkerOptions();
			        lc_marker_options.position(lc_latlng);
			        lc_marker_options.title("Destino: " + mDir_destino);
			        lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_b));
					marker_destino = mMap.addMarker(lc_marker_options);
				} else {
					marker_destino.setPosition(lc_latlng);	
				} // if	
				builder.include(lc_latlng);
			} // if
		} // if
		// --------------------------------------------------------------------------------------
		// Ubicación del chofer
		// --------------------------------------------------------------------------------------
		if (!mLat_chofer.equals(0.0) && !mLng_chofer.equals(0.0)) {
			lc_l_hay_datos = true;
   			LatLng lc_latlng = new LatLng(mLat_chofer, mLng_chofer);
   			if (lc_marker_ubicacion_actual_chofer == null) {
   				MarkerOptions lc_marker_options = new MarkerOptions();
		        lc_marker_options.position(lc_latlng);
		        lc_marker_options.title("Tu ubicación actual");
		        lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_36));
				lc_marker_ubicacion_actual_chofer = mMap.addMarker(lc_marker_options);
			} else {
				lc_marker_ubicacion_actual_chofer.setPosition(lc_latlng);	
			} // if	
			builder.include(lc_latlng);
		} // if
		// --------------------------------------------------------------------------------------
		// Ubicación del cliente
		// --------------------------------------------------------------------------------------
		if (!Ac_global.g_lat_cliente.equals(0.0) && !Ac_global.g_lng_cliente.equals(0.0)) {
			lc_l_hay_datos = true;
   			LatLng lc_latlng = new LatLng(Ac_global.g_lat_cliente, Ac_global.g_lng_cliente);
   			if (lc_marker_ubicacion_actual_cliente == null) {
   				MarkerOptions lc_marker_options = new MarkerOptions();
		        lc_marker_options.position(lc_latlng);
		        lc_marker_options.title("Ubicación de tu pasajero");
		        lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_n));
				lc_marker_ubicacion_actual_cliente = mMap.addMarker(lc_marker_options);
			} else {
				lc_marker_ubicacion_actual_cliente.setPosition(lc_latlng);	
			} // if	
			builder.include(lc_latlng);
		} // if
		// --------------------------------------------------------------------------------------
		// Animar para que se vean todos los markers
		// --------------------------------------------------------------------------------------
		if (lc_l_hay_datos) {
			Toast.makeText(this, "Mostrando imagen completa", Toast.LENGTH_SHORT).show();
			// Padding of 60 pixels keeps the outer markers off the screen edge. With a single
			// included point the bounds collapse to that point, and the camera centers on it.
			CameraUpdate lc_camera = CameraUpdateFactory.newLatLngBounds(builder.build(), 60);
			mMap.animateCamera(lc_camera);
		} else {
			Toast.makeText(this, "No se encontró la ubicación", Toast.LENGTH_SHORT).show();
		} // if
	} // mapa_imagen_completa


	/** *******************************************************************
	 * mapa_origen_y_destino
	 */
	public void mapa_origen_y_destino() {
		// Unlike mapa_origen and mapa_destino, this method checks map readiness before reading
		// data. Before the map is ready it gives no "no trip" toast.
		if (mapFragment == null || mMap == null) {
			return;
		}// if 
		// --------------------------------------------------------------------------------------
		// Leer datos 
		// --------------------------------------------------------------------------------------
		mapa_leer_datos();
		// Without a trip there is nothing to frame, so the user gets a toast and no marker is
		// touched.
		if (lc_id_viaje_actual.equals(0)) {
			Toast.makeText(this, "No hay ningún viaje en curso para mostrar", Toast.LENGTH_SHORT).show();
			return;
		} // if

		// --------------------------------------------------------------------------------------
		// Origen y Destino del viaje
		// --------------------------------------------------------------------------------------
		Boolean lc_l_hay_datos = true;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (!mLat_origen.equals(0.0) && !mLng_origen.equals(0.0)) {
   			LatLng lc_latlng = new LatLng(mLat_origen, mLng_origen);
   			if (marker_origen == null) {
   				MarkerOptions lc_marker_options = new MarkerOptions();
		        lc_marker_options.position(lc_latlng);
		        lc_marker_options.title("Origen: " + mDir_origen);
		        lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_a));
				marker_origen = mMap.addMarker(lc_marker_options);
			} else {
				marker_origen.setPosition(lc_latlng);	
			} // if	
			builder.include(lc_latlng);
		} else {
			lc_l_hay_datos = false;
		} // if

		if (!mLat_destino.equals(0.0) && !mLng_destino.equals(0.0)) {
   			LatLng lc_latlng = new LatLng(mLat_destino, mLng_destino);
   			if (marker_destino == null) {
   				MarkerOptions lc_marker_options = new MarkerOptions();
		        lc_marker_options.position(lc_latlng);
		        lc_marker_options.title("Destino: " + mDir_destino);
		        lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_b));
				marker_destino = mMap.addMarker(lc_marker_options);
			} else {
				marker_destino.setPosition(lc_latlng);	
			} // if	
			builder.include(lc_latlng);
		} else {
			lc_l_hay_datos = false;
		} // if

		// --------------------------------------------------------------------------------------
		// Animar para que se vean todos los markers
		// --------------------------------------------------------------------------------------
		if (lc_l_hay_datos) {
			Toast.makeText(this, "Mostrando origen y destino del viaje", Toast.LENGTH_SHORT).show();
			// Both endpoints were included at this point, so build cannot fail.
			CameraUpdate lc_camera = CameraUpdateFactory.newLatLngBounds(builder.build(), 60);
			mMap.animateCamera(lc_camera);
		} else {
			Toast.makeText(this, "No se encontró la ubicación", Toast.LENGTH_SHORT).show();
		} // if
	} // mapa_origen_y_destino

	/** *******************************************************************
	 * mapa_origen
	 */
	public void mapa_origen() {
		// --------------------------------------------------------------------------------------
		// Leer datos 
		// --------------------------------------------------------------------------------------
		mapa_leer_datos();
		// --------------------------------------------------------------------------------------
		// Si no hay viaje 
		// --------------------------------------------------------------------------------------
		if (lc_id_viaje_actual.equals(0)) {
			// Data is read and the trip checked before map readiness, so this toast can appear
			// even before the map has loaded.
			Toast.makeText(this, "No hay ningún viaje en curso para mostrar el origen", Toast.LENGTH_SHORT).show();
			return;
		} // if
		if (mapFragment == null || mMap == null) {
			return;
		}// if 
		if (!mLat_origen.equals(0.0) && !mLng_origen.equals(0.0)) {
   			LatLng lc_latlng = new LatLng(mLat_origen, mLng_origen);
			if (marker_origen == null) {
   			   	MarkerOptions lc_marker_options = new MarkerOptions();
		    	lc_marker_options.position(lc_latlng);
		    	// The title has no colon, unlike the other methods. Titles are set only when the
		    	// marker is created, so the label depends on which method created the origin
		    	// marker first.
		    	lc_marker_options.title("Origen " + mDir_origen);
		    	lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_a));
		    	marker_origen = mMap.addMarker(lc_marker_options);
			} else {
				marker_origen.setPosition(lc_latlng);	
			} // if	
			Toast.makeText(this, "Mostrando origen del viaje", Toast.LENGTH_SHORT).show();
			// Centers on the origin at zoom 15 rather than fitting bounds, since only one point is
			// shown.
			CameraUpdate lc_camera = CameraUpdateFactory.newLatLngZoom(lc_latlng, mZoom);
			mMap.animateCamera(lc_camera);
		} else {
			Toast.makeText(this, "La ubicación no está disponible", Toast.LENGTH_SHORT).show();
		} // if
	} // mapa_origen

	/** *******************************************************************
	 * mapa_destino
	 */
	public void mapa_destino() {
		// --------------------------------------------------------------------------------------
		// Leer datos 
		// --------------------------------------------------------------------------------------
		mapa_leer_datos();
		// --------------------------------------------------------------------------------------
		// Si no hay viaje 
		// --------------------------------------------------------------------------------------
		if (lc_id_viaje_actual.equals(0)) {
			// Same order as mapa_origen: the trip check comes first, then map readiness.
			Toast.makeText(this, "No hay ningún viaje en curso para mostrar el destino", Toast.LENGTH_SHORT).show();
			return;
		} // if
		if (mapFragment == null || mMap == null) {
			return;
		}// if 
		if (!mLat_destino.equals(0.0) && !mLng_destino.equals(0.0)) {
   			LatLng lc_latlng = new LatLng(mLat_destino, mLng_destino);
			if (marker_destino == null) {
   			   	MarkerOptions lc_marker_options = new MarkerOptions();
		    	lc_marker_options.position(lc_latlng);
		    	// As with the origin, this title is used only if this method is the first to
		    	// create the destination marker.
		    	lc_marker_options.title("Destino " + mDir_destino);
		    	lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_b));
		    	marker_destino = mMap.addMarker(lc_marker_options);
			} else {
				marker_destino.setPosition(lc_latlng);	
			} // if	
			Toast.makeText(this, "Mostrando destino del viaje", Toast.LENGTH_SHORT).show();
			CameraUpdate lc_camera = CameraUpdateFactory.newLatLngZoom(lc_latlng, mZoom);
			mMap.animateCamera(lc_camera);
		} else {
			Toast.makeText(this, "La ubicación no está disponible", Toast.LENGTH_SHORT).show();
		} // if
	} // mapa_destino

	/** *******************************************************************
	 * mapa_actualizar_ubicacion_chofer
	 */
	public void mapa_actualizar_ubicacion_chofer(Double tmp_mLat_chofer, Double tmp_mLng_chofer, boolean tmp_centrar) {
		// --------------------------------------------------------------------------------------
		// Si el map no esta listo.
		// --------------------------------------------------------------------------------------
		Boolean lc_l_hay_datos = false;
		if (mapFragment == null || mMap == null) {
			return;
		}// if 
		// --------------------------------------------------------------------------------------
		// Si llegaron las coordenadas
		// --------------------------------------------------------------------------------------
		if (!tmp_mLat_chofer.equals(0.0) && !tmp_mLng_chofer.equals(0.0)) {
			lc_l_hay_datos = true;
			mLat_chofer = tmp_mLat_chofer;
			mLng_chofer = tmp_mLng_chofer;
		} else {
			// ----------------------------------------------------------------------------------
			// Leer la ubicación del chofer desde las preferencias
			// ----------------------------------------------------------------------------------
			mapa_leer_datos();
		} // if
		Log.d(Ac_global.mLog, "mapa_actualizar_ubicacion_chofer lat = " + mLat_chofer + " lng = " + mLng_chofer);
		// For example, a broadcast with lat -34.6 and lng -58.4 stores both, moves or creates the
		// car marker, shows no toast, and leaves the camera in place because centering is false.
		if (!mLat_chofer.equals(0.0) && !mLng_chofer.equals(0.0)) {
   			LatLng lc_latlng = new LatLng(mLat_chofer, mLng_chofer);
   			if (lc_marker_ubicacion_actual_chofer == null) {
   				MarkerOptions lc_marker_options = new MarkerOptions();
		        lc_marker_options.position(lc_latlng);
		        lc_marker_options.title("Tu ubicación actual");
		        lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_36));
				lc_marker_ubicacion_actual_chofer = mMap.addMarker(lc_marker_options);
				Log.d(Ac_global.mLog, "mapa_actualizar_ubicacion_chofer marker chofer creado");
			} else {
				lc_marker_ubicacion_actual_chofer.setPosition(lc_latlng);	
				Log.d(Ac_global.mLog, "mapa_actualizar_ubicacion_chofer marker chofer actualizado");
			} // if	
			
			// Only the button path (no supplied coordinates) shows a toast, so frequent location
			// broadcasts stay silent.
			if (!lc_l_hay_datos) {
				Toast.makeText(this, "Mostrando imagen completa", Toast.LENGTH_SHORT).show();
			} // if

			// --------------------------------------------------------------------------------------
			// centrar en ubicacion del chofer
			// --------------------------------------------------------------------------------------
			if (tmp_centrar) {
				CameraUpdate lc_camera = CameraUpdateFactory.newLatLngZoom(lc_latlng, mZoom);
				mMap.animateCamera(lc_camera);
			
			} // if 

		} else {
			// Again silent for broadcasts. Only the button path reports that no position is
			// available.
			if (!lc_l_hay_datos) {
				Toast.makeText(this, "No se pudo obtener la ubicación", Toast.LENGTH_SHORT).show();
			} // if
		} // if
	} // mapa_actualizar_ubicacion_chofer


	/** *******************************************************************
	 * mapa_actualizar_ubicacion_cliente
	 */
	public void mapa_actualizar_ubicacion_cliente(boolean tmp_centrar) {
		// --------------------------------------------------------------------------------------
		// Si el map no esta listo. 
		// --------------------------------------------------------------------------------------
		Boolean lc_l_hay_datos = true;
		if (mapFragment == null || mMap == null) {
			return;
		}// if 
		
		// --------------------------------------------------------------------------------------
		// Si no hay coordenadas del cliente
		// --------------------------------------------------------------------------------------
		Log.d(Ac_global.mLog, "mapa_actualizar_ubicacion_cliente Ac_global.g_lat_cliente = " + Ac_global.g_lat_cliente +
							  " Ac_global.g_lng_cliente = " + Ac_global.g_lng_cliente);
		// Either coordinate being 0.0 ends the call silently and leaves any existing client marker
		// where it was.
		if (Ac_global.g_lat_cliente.equals(0.0) || Ac_global.g_lng_cliente.equals(0.0)) {
			return;
		} // if

   		LatLng lc_latlng = new LatLng(Ac_global.g_lat_cliente, Ac_global.g_lng_cliente);
   		if (lc_marker_ubicacion_actual_cliente == null) {
   			MarkerOptions lc_marker_options = new MarkerOptions();
		    lc_marker_options.position(lc_latlng);
		    lc_marker_options.title("Ubicación de tu pasajero");
		    lc_marker_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_36_n));
			lc_marker_ubicacion_actual_cliente = mMap.addMarker(lc_marker_options);
			Log.d(Ac_global.mLog, "mapa_actualizar_ubicacion_cliente marker cliente creado");
		} else {
			lc_marker_ubicacion_actual_cliente.setPosition(lc_latlng);	
			Log.d(Ac_global.mLog, "mapa_actualizar_ubicacion_cliente marker cliente actualizado");
		} // if	
		
		if (!lc_l_hay_datos) {
			Toast.makeText(this, "Mostrando ubicación del cliente", Toast.LENGTH_SHORT).show();
		} // if

		// --------------------------------------------------------------------------------------
		// centrar en ubicacion del cliente
		// --------------------------------------------------------------------------------------
		if (tmp_centrar) {
			CameraUpdate lc_camera = CameraUpdateFactory.newLatLngZoom(lc_latlng, mZoom);
			mMap.animateCamera(lc_camera);
		} // if 
	} // mapa_actualizar_ubicacion_cliente

	/** *******************************************************************
	 * mapa_leer_datos
	 */
	public void mapa_leer_datos() {
		// Traer los sharedpreferences
		SharedPreferences settings = getApplicationContext().getSharedPreferences("opugno.txt", MODE_PRIVATE);
		// --------------------------------------------------------------------------------------
		// Ubicacion del chofer
		// --------------------------------------------------------------------------------------
		mLat_chofer = Double.longBitsToDouble(settings.getLong("lat_chofer", 0));
		mLng_chofer = Double.longBitsToDouble(settings.getLong("lng_chofer", 0));
		// --------------------------------------------------------------------------------------
		// Estado actual
		// --------------------------------------------------------------------------------------
		lc_id_estado_actual = settings.getInt("id_estado_actual", 0);
		// --------------------------------------------------------------------------------------
		// Viaje actual
		// --------------------------------------------------------------------------------------
		lc_id_viaje_actual = settings.getInt("id_viaje_actual", 0);
		// --------------------------------------------------------------------------------------
		// Origen y destino
		// --------------------------------------------------------------------------------------
		if (lc_id_viaje_actual > 0) {
			// The address records are stored as "reg_dir_r_0" through "reg_dir_r_" + (count - 1),
			// each a JSON string with "direccion_viaje_r", "lat_viaje_r" and "lng_viaje_r".
			Integer tmp_total_direcciones_r = settings.getInt("total_direcciones_r", 0);
			if (tmp_total_direcciones_r > 0) {
				for (int i = 0; i < tmp_total_direcciones_r; i++) {
					// A missing record reads as "nada", which is not JSON. The resulting
					// JSONException is caught and logged, the loop goes on, and the fields keep
					// their previous values.
					String lc_reg_direccion = settings.getString("reg_dir_r_" + i, "nada");
					Log.e(Ac_global.mLog, "mapa leyendo direcciones " + i + " " + lc_reg_direccion);
					try {
		 				JSONObject lc_reg_r = new JSONObject(lc_reg_direccion);
		 				// The first record is the origin and the last is the destination. With 3
		 				// records, index 0 sets the origin, index 2 the destination, and index 1
		 				// is only logged. With a single record the same entry fills both.
		 				if (i == 0) {
		 					mDir_origen = Ac_global.mi_html(lc_reg_r.getString("direccion_viaje_r"));
		 					mLat_origen = lc_reg_r.getDouble("lat_viaje_r");
		 					mLng_origen = lc_reg_r.getDouble("lng_viaje_r");
		 				} // if 

		 				if (i == (tmp_total_direcciones_r - 1)) {
		 					mDir_destino = Ac_global.mi_html(lc_reg_r.getString("direccion_viaje_r"));
		 					mLat_destino = lc_reg_r.getDouble("lat_viaje_r");
		 					mLng_destino = lc_reg_r.getDouble("lng_viaje_r");
		 				} // if 


		 			} catch (JSONException e) {
		 				// A malformed record skips only its own assignments. For example, if index
		 				// 0 fails but the last record parses, the destination is updated while the
		 				// origin keeps its old values.
		 				Log.e(Ac_global.mLog, "llenar_array_viajes_r. lc_reg_direcciones_r[" + i + "] en sharedpreferences no es json = " + lc_reg_direccion);
		 			} // try		
				} // for
		 	} else {
		 		Log.e(Ac_global.mLog, "llenar_array_viajes_r. La cantidad de destinos es cero.");
		 	} // if	
		} // if

	} // mapa_leer_datos


} // Ac_mapa
