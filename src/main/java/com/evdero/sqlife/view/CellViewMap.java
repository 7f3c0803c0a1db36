package com.evdero.sqlife.view;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ColumnValue;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.WorldMapView;

/**
 * GIS geography visualization dialog for displaying coordinates on a map.
 * <p>
 * Uses ControlsFX WorldMapView. Only the POINT type is displayed.
 */
@Slf4j
public class CellViewMap extends VBox {

    /**
     * Held weakly so an open dialog does not keep a table cell alive after its table is gone; read
     * it only through getTableCell(), which yields null once cleared or collected.
     */
    private WeakReference<EditableCell> tableCellRef;
    
    @FXML
    private WorldMapView mapView;
    
    @FXML
    private TextField tfCoordinates;
    
    @FXML
    private Label lblInfo;

    private EditableCell getTableCell() {
        return tableCellRef != null ? tableCellRef.get() : null;
    }

    public void clearTableCellReference() {
        this.tableCellRef = null;
    }

    public CellViewMap() {
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("view-map.fxml"),
                ResourceBundleHolder.bundle
        );
        loader.setRoot(this);
        loader.setController(this);
        
        try {
            // On an IOException the error is only logged, so the @FXML fields stay null and a
            // later setContent would throw a NullPointerException.
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // ESC to close dialog
        setOnKeyPressed(event -> {
            // Compares against the key's display name "Esc" rather than a KeyCode constant; any
            // other key is ignored.
            if ("Esc".equals(event.getCode().getName())) {
                getScene().getWindow().hide();
            }
        });
    }

    /**
     * Set geography content to display on map.
     *
     * @param value geography data as WKT text
     * @param cell  editable cell reference
     */
    public void setContent(String value, EditableCell cell) {
        // The reference is replaced before the empty check, so row navigation still follows this
        // cell even when it has no data.
        tableCellRef = new WeakReference<>(cell);
        
        // Clear previous data
        tfCoordinates.setText("");
        lblInfo.setText("");
        mapView.getLocations().clear();
        
        // Null or empty input shows a message; the map's previous locations were already cleared
        // above, so no stale marker remains.
        if (value == null || value.isEmpty()) {
            lblInfo.setText("No geography data");
            return;
        }

        try {
            // Parse WKT text (POINT type only)
            // Format: [SRID]POINT(longitude latitude)
            LocationData locationData = parseGeography(value);
            
            // A non-matching string is not an exception; it shows the raw value and logs a warning
            // instead of firing an error event.
            if (locationData != null) {
                // Display coordinates in text field
                tfCoordinates.setText(String.format("Lat: %.6f, Lon: %.6f", 
                    locationData.latitude, locationData.longitude));
                
                // Create location and add to map
                WorldMapView.Location location = new WorldMapView.Location(
                    locationData.latitude,
                    locationData.longitude
                );
                
                // Clear previous locations and add new one
                mapView.getLocations().clear();
                mapView.getLocations().add(location);
                
                // Update info label with original WKT
                lblInfo.setText(value);
                
            } else {
                lblInfo.setText("Unable to parse geography data: " + value);
                log.warn("Failed to parse geography: {}", value);
            }
            
        } catch (Exception e) {
            // Any runtime failure from the map or formatting is shown in the label and also fired
            // as a MessageEvent so the surrounding view can report it.
            log.error("Error displaying geography data", e);
            lblInfo.setText("Error: " + e.getMessage());
            fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
        }
    }

    /**
     * Parse WKT/EWKT format geography data.
     * <p>
     * Supported format: POINT(longitude latitude) with optional SRID
     *
     * @param wkt WKT geometry string
     * @return parsed location data or null if parsing failed
     */
    private LocationData parseGeography(String wkt) {
        if (wkt == null || wkt.isEmpty()) {
            return null;
        }

        // Clean up WKT string
        wkt = wkt.trim();
        
        // Parse POINT format: POINT(lon lat) or POINT (lon lat)
        Pattern pointPattern = Pattern.compile(
            "POINT\\s*\\(\\s*([+-]?\\d+\\.?\\d*)\\s+([+-]?\\d+\\.?\\d*)\\s*\\)",
            Pattern.CASE_INSENSITIVE
        );
        
        // find() rather than matches(), so an SRID prefix such as "SRID=4326;" or trailing text is
        // skipped: "SRID=4326;POINT(13.4 52.5)" yields lon 13.4, lat 52.5.
        Matcher matcher = pointPattern.matcher(wkt);
        
        if (matcher.find()) {
            try {
                // WKT puts longitude first, so group 1 is longitude and group 2 is latitude; no
                // range check is made on either.
                double longitude = Double.parseDouble(matcher.group(1));
                double latitude = Double.parseDouble(matcher.group(2));
                
                return new LocationData(latitude, longitude);
            } catch (NumberFormatException e) {
                log.error("Failed to parse coordinates", e);
                return null;
            }
        }
        
        return null;
    }

    /**
     * Internal class to hold location coordinates.
     */
    private static class LocationData {
        final double latitude;
        final double longitude;

        LocationData(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Moves the table selection one row down; if there is no next row, the dialog keeps showing
     * the current content, and a null value shows as no geography data.
     */
    @FXML
    private void onBtnNextRowClick(ActionEvent event) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        EditableCell itCell = tableCell.moveSelectionTo(tableCell.getRowIndex() + 1);
        if (itCell == null) {
            return;
        }

        ColumnValue cv = itCell.getItem();
        if (cv == null) {
            return;
        }
        
        // toString() accepts any value type, unlike the text view, which casts to String.
        String value = cv.getValue() == null ? null : cv.getValue().toString();
        setContent(value, itCell);
    }

    /**
     * Same as next-row but one row up; row -1 is passed through to moveSelectionTo, which decides
     * whether it exists.
     */
    @FXML
    private void onBtnPreviousRowClick(ActionEvent event) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        EditableCell itCell = tableCell.moveSelectionTo(tableCell.getRowIndex() - 1);
        if (itCell == null) {
            return;
        }

        ColumnValue cv = itCell.getItem();
        if (cv == null) {
            return;
        }
        
        String value = cv.getValue() == null ? null : cv.getValue().toString();
        setContent(value, itCell);
    }

    public void syncValue() {
        // Map view is read-only, no sync needed
    }
}
