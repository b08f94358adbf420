package com.example.business.mapaNegocio;

import android.util.Log;

import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a directions service, which cannot be reached here. getDocument builds a small
 * directions-like XML document locally: one step, the straight line from the start to the end,
 * and its distance measured with GeoposicionAmetros. The travel mode is recorded but changes
 * nothing. getDirection and getDistanceText read that document.
 */
public class route {

    public route()
    {
    }

    public Document getDocument(LatLng start, LatLng end, String mode)
    {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("DirectionsResponse");
            doc.appendChild(root);
            Element leg = doc.createElement("leg");
            leg.setAttribute("mode", mode == null ? "" : mode);
            root.appendChild(leg);

            Element step = doc.createElement("step");
            step.appendChild(location(doc, "start_location", start));
            step.appendChild(location(doc, "end_location", end));
            leg.appendChild(step);

            double meters = GeoposicionAmetros.measure(start.latitude, start.longitude, end.latitude, end.longitude);
            Element distance = doc.createElement("distance");
            Element value = doc.createElement("value");
            value.setTextContent(String.valueOf(Math.round(meters)));
            distance.appendChild(value);
            Element text = doc.createElement("text");
            if (meters < 1000) {
                text.setTextContent(Math.round(meters) + " m");
            } else {
                text.setTextContent(String.format(Locale.US, "%.1f km", GeoposicionAmetros.MetersToKM(meters)));
            }
            distance.appendChild(text);
            leg.appendChild(distance);
            return doc;
        } catch (Exception e) {
            Log.e("route", "document: " + e);
            return null;
        }
    }

    private Element location(Document doc, String name, LatLng point)
    {
        Element loc = doc.createElement(name);
        Element lat = doc.createElement("lat");
        lat.setTextContent(String.valueOf(point.latitude));
        loc.appendChild(lat);
        Element lng = doc.createElement("lng");
        lng.setTextContent(String.valueOf(point.longitude));
        loc.appendChild(lng);
        return loc;
    }

    /**
     * The start of every step, then the end of the last one. A null document gives an empty list.
     */
    public ArrayList<LatLng> getDirection(Document doc)
    {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if (doc == null) {
            return points;
        }
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(point(step, "start_location"));
            if (i == steps.getLength() - 1) {
                points.add(point(step, "end_location"));
            }
        }
        return points;
    }

    private LatLng point(Element step, String name)
    {
        Element loc = (Element) step.getElementsByTagName(name).item(0);
        double lat = Double.parseDouble(loc.getElementsByTagName("lat").item(0).getTextContent());
        double lng = Double.parseDouble(loc.getElementsByTagName("lng").item(0).getTextContent());
        return new LatLng(lat, lng);
    }

    /**
     * The leg's distance text, e.g. "850 m" or "12.4 km"; "" for a null document.
     */
    public String getDistanceText(Document doc)
    {
        if (doc == null) {
            return "";
        }
        NodeList texts = doc.getElementsByTagName("text");
        if (texts.getLength() == 0) {
            return "";
        }
        return texts.item(texts.getLength() - 1).getTextContent();
    }
}
