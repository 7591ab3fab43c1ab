package com.cyretra.essenzaapp.data.models.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A geofence (a circle) or an Eddystone beacon region of the partner client.
 */
public class GeofenceModel {
    private int iD;
    private boolean beacon;
    private String eddystoneBeaconID;
    private GeofencesShapeData geofencesShapeData;

    public int getiD() {
        return iD;
    }

    public boolean isBeacon() {
        return beacon;
    }

    public String getEddystoneBeaconID() {
        return eddystoneBeaconID;
    }

    public GeofencesShapeData getGeofencesShapeData() {
        return geofencesShapeData;
    }

    public static String toJsonString(List<GeofenceModel> geofences) {
        return new Gson().toJson(geofences);
    }

    public static List<GeofenceModel> getFromJsonString(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<List<GeofenceModel>>() {}.getType());
    }

    public static class GeofencesShapeData {
        private Center center;
        private Double radius;

        public Center getCenter() {
            return center;
        }

        public Double getRadius() {
            return radius;
        }
    }

    public static class Center {
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
