package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's MapFragment. Its view draws the GoogleMap's circles, lines and
 * markers as plain shapes over a blank background, in Web Mercator around the camera target, and a
 * tap on a marker reaches the app's marker listener; a draggable marker follows a press, moves and a release.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    static final class MapView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Marker pressed;   // the draggable marker under the press, while it lasts
        private boolean dragging;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        private double scale() {
            return 256 * Math.pow(2, map.getCameraPosition().zoom) * getResources().getDisplayMetrics().density;
        }

        private static double worldX(LatLng p) {
            return (p.longitude + 180) / 360;
        }

        private static double worldY(LatLng p) {
            double s = Math.sin(Math.toRadians(p.latitude));
            return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        }

        float screenX(LatLng p) {
            return (float) (getWidth() / 2.0 + (worldX(p) - worldX(map.getCameraPosition().target)) * scale());
        }

        float screenY(LatLng p) {
            return (float) (getHeight() / 2.0 + (worldY(p) - worldY(map.getCameraPosition().target)) * scale());
        }

        private Bitmap icon(Marker marker) {
            if (marker.getIcon() == null) return null;
            if (marker.getIcon().getBitmap() != null) return marker.getIcon().getBitmap();
            if (marker.getIcon().getResourceId() != 0) {
                return BitmapFactory.decodeResource(getResources(), marker.getIcon().getResourceId());
            }
            return null;
        }

        private List<Marker> drawOrder() {
            List<Marker> sorted = new ArrayList<>(map.markers);
            sorted.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
            return sorted;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Every map type but normal gets the same dark fill, with no imagery for satellite,
            // terrain or hybrid.
            canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? 0xFFEDE8DF : 0xFF4A5D4A);
            double metersPerPixel = 40075016.0 * Math.cos(Math.toRadians(map.getCameraPosition().target.latitude)) / scale();
            for (Circle circle : map.circles) {
                float r = (float) (circle.getRadius() / metersPerPixel);
                // The circle's stroke width from its options is not applied here, unlike in the
                // SDK.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(screenX(circle.getCenter()), screenY(circle.getCenter()), r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(circle.getStrokeColor());
                canvas.drawCircle(screenX(circle.getCenter()), screenY(circle.getCenter()), r, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : map.polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                List<LatLng> points = line.getPoints();
                for (int i = 1; i < points.size(); i++) {
                    canvas.drawLine(screenX(points.get(i - 1)), screenY(points.get(i - 1)),
                            screenX(points.get(i)), screenY(points.get(i)), paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : drawOrder()) {
                if (!marker.isVisible()) continue;
                float x = screenX(marker.getPosition()), y = screenY(marker.getPosition());
                Bitmap bitmap = icon(marker);
                paint.setAlpha((int) (255 * marker.getAlpha()));
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), paint);
                } else {
                    // A default marker is a red disc whatever hue was asked for, where the SDK
                    // draws a pin in that hue.
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y - 24, 24, paint);
                }
                // Only the title is shown, while the SDK's default info window also shows the
                // snippet.
                if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(36);
                    float w = paint.measureText(marker.getTitle());
                    canvas.drawRect(x - w / 2 - 12, y - 150, x + w / 2 + 12, y - 96, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(marker.getTitle(), x - w / 2, y - 110, paint);
                }
                paint.setAlpha(255);
            }
        }

        /** The map point under a screen point: the inverse of screenX and screenY. */
        LatLng pointAt(float x, float y) {
            LatLng t = map.getCameraPosition().target;
            double wx = worldX(t) + (x - getWidth() / 2.0) / scale(), wy = worldY(t) + (y - getHeight() / 2.0) / scale();
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
        }

        private Marker markerAt(float ex, float ey) {
            List<Marker> order = drawOrder();
            for (int i = order.size() - 1; i >= 0; i--) {
                Marker marker = order.get(i);
                float x = screenX(marker.getPosition()), y = screenY(marker.getPosition());
                // The hit box is a fixed pixel area, not the icon's own size as in the SDK.
                if (marker.isVisible() && Math.abs(ex - x) < 48 && ey < y + 8 && ey > y - 96) return marker;
            }
            return null;
        }

        /** A tap clicks the marker under it; a press on a draggable marker, moves and a release drag it there. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            GoogleMap.OnMarkerDragListener drag = map.markerDragListener;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = markerAt(event.getX(), event.getY());
                if (pressed != null && !pressed.isDraggable()) pressed = null;
                dragging = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pressed != null) {
                pressed.setPosition(pointAt(event.getX(), event.getY()));
                if (drag != null && !dragging) drag.onMarkerDragStart(pressed);
                if (drag != null) drag.onMarkerDrag(pressed);
                dragging = true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (dragging) {
                    pressed.setPosition(pointAt(event.getX(), event.getY()));
                    if (drag != null) drag.onMarkerDragEnd(pressed);
                } else {
                    Marker tapped = markerAt(event.getX(), event.getY());
                    // Taps away from markers neither hide info windows nor reach clickInfoWindow,
                    // and no gesture pans or zooms the camera as the SDK's would.
                    if (tapped != null) map.clickMarker(tapped);
                }
                pressed = null;
                dragging = false;
            }
            return true;
        }
    }
}
