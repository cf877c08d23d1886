/*
 * Flattens a Directions response into one list per route. The legs of each route are walked in
 * order and every step's encoded polyline is decoded, so the points of all legs join into a single
 * path. Each leg overwrites the distance and duration maps, so a route with several legs reports
 * only its last leg's text. Coordinates are kept as strings, and callers must parse them back to
 * numbers.
 */
package com.syvano.smartlocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Interpreta la respuesta JSON del servicio Directions. Por cada ruta devuelve una lista cuya
 * entrada 0 es {"distance": texto}, la 1 {"duration": texto} y el resto los puntos {"lat", "lng"}
 * de la polilínea codificada de cada paso.
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {

        List<List<HashMap<String, String>>> routes = new ArrayList<>();

        JSONArray jRoutes = jObject.getJSONArray("routes");

        // A missing key makes getJSONArray or getJSONObject throw JSONException. The exception
        // ends the whole parse; it does not skip just that route.
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            List<HashMap<String, String>> puntos = new ArrayList<>();
            HashMap<String, String> distancia = new HashMap<>();
            HashMap<String, String> duracion = new HashMap<>();

            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");

            for (int j = 0; j < jLegs.length(); j++) {
                JSONObject jLeg = jLegs.getJSONObject(j);

                distancia.put("distance", jLeg.getJSONObject("distance").getString("text"));
                duracion.put("duration", jLeg.getJSONObject("duration").getString("text"));

                JSONArray jSteps = jLeg.getJSONArray("steps");

                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");

                    for (double[] punto : decodePoly(polyline)) {
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("lat", Double.toString(punto[0]));
                        hm.put("lng", Double.toString(punto[1]));
                        puntos.add(hm);
                    }
                }
            }

            path.add(distancia);
            path.add(duracion);
            path.addAll(puntos);
            routes.add(path);
        }

        return routes;
    }

    //Decodifica una polilínea codificada (formato de Google) en pares latitud, longitud
    private List<double[]> decodePoly(String encoded) {

        List<double[]> poly = new ArrayList<>();
        // Each coordinate is a run of 5-bit chunks, one per character after subtracting 63. A
        // chunk with bit 0x20 set means more chunks follow. Each decoded value is a difference
        // from the previous point, in units of 1e-5 degrees.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int[] valor = new int[2];

            for (int n = 0; n < 2; n++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit holds the sign. For example, result 4 (binary 100) gives 2, and
                // result 3 (binary 11) gives ~1, which is -2.
                valor[n] = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            }

            lat += valor[0];
            lng += valor[1];

            // lat and lng are running totals, so every point depends on all the points before it.
            // For example, a total of 3850000 becomes 38.5.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }

        return poly;
    }
}
