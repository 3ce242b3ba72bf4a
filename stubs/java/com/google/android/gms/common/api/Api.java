package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: what GoogleApiClient.Builder.addApi is handed.
 */
public final class Api {
}
