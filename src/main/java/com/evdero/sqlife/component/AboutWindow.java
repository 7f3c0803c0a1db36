/*
 * Builds the About panel from an FXML layout, with this object as both root and controller, after
 * putting the website and email values into the loader's namespace. Once loading is done,
 * initialize shows the packaged application version. The two link handlers open the site in a
 * browser and the address in the mail client, logging any failure.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AboutWindow extends VBox {
    @FXML private Label lbVersion;
    @FXML private Hyperlink hlWebsite;
    @FXML private Hyperlink hlEmail;

    public AboutWindow() {
        // Namespace entries must be set before load so the FXML can refer to them by name.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("about-window.fxml"), ResourceBundleHolder.bundle);
        ObservableMap<String, Object> ns = fxmlLoader.getNamespace();
        ns.put("WebSite", "https://vendor.example");
        ns.put("Email", "support@vendor.example");
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // A load failure is only logged, which leaves the injected fields unset.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    private void initialize() {
        // This property is set only when the app runs from a jpackage-built launcher; otherwise
        // the label shows "Development".
        String v = System.getProperty("jpackage.app-version");
        lbVersion.setText(Objects.requireNonNullElse(v, "Development"));
    }

    @FXML
    private void onWebSiteClick(ActionEvent event) {
        // Nothing happens when desktop integration is unsupported.
        if (Desktop.isDesktopSupported()) {
            String os = System.getProperty("os.name").toLowerCase();
            try {
                // On Linux the link is opened through xdg-open instead of Desktop.browse.
                if(os.contains("linux")) {
                    Runtime.getRuntime().exec( new String[]{"xdg-open", hlWebsite.getText()});
                } else {
                    Desktop.getDesktop().browse(new URI(hlWebsite.getText()));
                }
            } catch (Exception e) {
                log.error("Open web site failed", e);
            }
        }
    }

    @FXML
    private void onEmailClick(ActionEvent event) {
        if (Desktop.isDesktopSupported()) {
            try {
                // The link text is prefixed with the mailto scheme to form the URI.
                Desktop.getDesktop().mail(new URI("mailto:" + hlEmail.getText()));
            } catch (Exception e) {
                log.error("Open email failed", e);
            }
        }
    }
}
