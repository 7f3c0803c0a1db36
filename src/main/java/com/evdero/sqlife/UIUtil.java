/*
 * Static JavaFX helpers used by the desktop app. They set code-area highlighting by language,
 * check whether rows in virtualized tables and lists are on screen, load database-type icons from
 * plugins with a built-in fallback, swap theme stylesheets, build input dialogs, pulse a working
 * indicator and open help pages. The methods keep no shared state apart from the DPI refresh flag,
 * and each acts only on the control passed in. Several depend on control internals: the order of
 * skin children, VirtualFlow, and a non-public ControlsFX method reached through reflection.
 */
package com.evdero.sqlife;

import com.evdero.common.constant.DbTypeEnum;
import com.evdero.control.CodeArea;
import com.evdero.control.syntax.SyntaxHighlighter;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.view.PatternSyntax;

import java.awt.Desktop;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;
import org.kordamp.ikonli.javafx.FontIcon;

@Slf4j
public class UIUtil {

    /**
     * refreshingDpi 标识
     */
    public static volatile boolean isRefreshingDpi = false;

    /**
     * json 语法
     */
    public static void setupJsonSyntax(CodeArea jsonArea) {
        // The class is added only when it is missing, so calling this again on the same area does
        // not put duplicate style classes in the list.
        if (!jsonArea.getStyleClass().contains("sql-area")) {
            jsonArea.getStyleClass().add("sql-area");
        }
        jsonArea.setHighlightClass("default");

        jsonArea.setSyntaxHighlighter(new PatternSyntax.JSONSyntax());
    }

    /**
     * 查看语法
     */
    public static void setupViewerSyntax(CodeArea area, String lang) {
        if (!area.getStyleClass().contains("sql-area")) {
            area.getStyleClass().add("sql-area");
        }
        area.setHighlightClass("default");

        SyntaxHighlighter highlighter = null;
        // A null language becomes an empty string because switching on a null String throws
        // NullPointerException. Matching is case-sensitive, so "sql" falls to the default branch.
        switch (lang == null ? "" : lang) {
            case "SQL":
                highlighter = new SqlArea.SQLSyntax();
                break;
            case "JSON":
                highlighter = new PatternSyntax.JSONSyntax();
                break;
            case "YAML":
                highlighter = new PatternSyntax.YAMLSyntax();
                break;
            case "XML":
                highlighter = new PatternSyntax.XMLSyntax();
                break;
            case "JavaScript":
                highlighter = new PatternSyntax.JSSyntax();
                break;
            case "Groovy":
                highlighter = new PatternSyntax.GroovySyntax();
                break;
            // Unlisted languages leave the highlighter null, and that null is still passed to the
            // area below.
            default:
                break;
        }

        area.setSyntaxHighlighter(highlighter);
    }

    public static void expand(Node node) {
        // Zero anchors on all four sides stretch the node to fill its AnchorPane parent.
        AnchorPane.setTopAnchor(node, 0d);
        AnchorPane.setBottomAnchor(node, 0d);
        AnchorPane.setLeftAnchor(node, 0d);
        AnchorPane.setRightAnchor(node, 0d);
    }

    public static boolean isRowInvisible(int rowIndex, TableView<?> tableView) {
        TableViewSkin skin = ((TableViewSkin) tableView.getSkin());
        // A table that has not been shown yet has no skin, so its rows count as invisible.
        if (skin == null) {
            return true;
        }
        // The VirtualFlow is taken as the skin's second child.
        VirtualFlow vf = (VirtualFlow) skin.getChildren().get(1);
        if (vf == null) {
            return true;
        }
        int firstVisIndex = vf.getFirstVisibleCell().getIndex();
        int lastVisIndex = vf.getLastVisibleCell().getIndex();
        // Example: with cells 10 to 25 on screen, row 30 gives true and row 12 gives false.
        return rowIndex < firstVisIndex || rowIndex > lastVisIndex;
    }

    public static double scrollOffset(ScrollPane scrollPane, Node node) {
        // vertical position of the node within the scrollable content, clamped to [0, 1]
        Bounds vpb = scrollPane.getContent().localToScene(scrollPane.getContent().getBoundsInLocal());
        // The node's offset from the top of the content is divided by the scrollable distance,
        // which is content height minus viewport height. Example: content 1000, viewport 200, node
        // 400 below the top gives 400 / 800 = 0.5.
        double scrollY = Math.max(0, Math.min((node.localToScene(node.getBoundsInLocal()).getMinY() - vpb.getMinY())
                / (scrollPane.getContent().getBoundsInLocal().getHeight() - scrollPane.getViewportBounds().getHeight()), 1));
        return scrollY;
    }

    public static boolean isCellInvisible(int cellIndex, ListView<?> listView) {
        // Unlike the table version, the VirtualFlow is taken as the list's first unmodifiable
        // child, with no skin check.
        VirtualFlow vf = (VirtualFlow) listView.getChildrenUnmodifiable().getFirst();
        if (vf == null) {
            return true;
        }
        int firstVisIndex = vf.getFirstVisibleCell().getIndex();
        int lastVisIndex = vf.getLastVisibleCell().getIndex();
        return cellIndex < firstVisIndex || cellIndex > lastVisIndex;
    }

    public static ImageView getIcon(String dbType) {
        // A plugin's own icon stream is tried first, then the plugin resource at the icon path it
        // reports.
        InputStream stream = DesktopApp.pluginManager.getTabPluginByDbType(dbType)
                .map(tabPlugin -> {
                    InputStream iconInputStream = tabPlugin.openIcon(dbType);
                    if (iconInputStream != null) {
                        return iconInputStream;
                    }

                    return DesktopApp.pluginManager.openPluginResource(tabPlugin.getName(), tabPlugin.getIconPath(dbType));
                }).orElse(null);

        if (stream == null) {
            // If no plugin supplies a stream, the built-in icon for a known database type is
            // loaded from the classpath.
            DbTypeEnum dbTypeEnum = DbTypeEnum.getDbTypeEnum(dbType);
            if (dbTypeEnum != null) {
                stream = UIUtil.class.getResourceAsStream(dbTypeEnum.getDbIconPath());
            }
        }

        if (stream == null) {
            // Callers get null when neither source yields a stream.
            return null;
        }

        Image image = new Image(stream);
        ImageView view = new ImageView(image);
        // Every icon is fitted to 16x16 whatever its source size.
        view.setFitHeight(16);
        view.setFitWidth(16);
        return view;
    }

    /**
     * 字体是否等宽
     */
    public static boolean isMonospaced(String family) {
        Font font = Font.font(family, 12);

        Text iFont = new Text("i");
        iFont.setFont(font);
        // In a monospaced font the narrow "i" and the wide "m" have the same advance width, so
        // equal widths at size 12 mark the family as monospaced.
        double iw = iFont.getLayoutBounds().getWidth();

        Text mFont = new Text("m");
        mFont.setFont(font);
        double mw = mFont.getLayoutBounds().getWidth();
        // The small tolerance absorbs floating-point noise in the measured widths.
        return Math.abs(iw - mw) < 0.0001;
    }

    /**
     * 帮助
     */
    public static void showHelp(String subject) {
        // When the desktop is not supported the method does nothing and gives no feedback.
        if (Desktop.isDesktopSupported()) {
            String os = System.getProperty("os.name").toLowerCase();
            try {
                // On Linux the page is opened with xdg-open as an external process. Other systems
                // use Desktop.browse.
                if (os.contains("linux")) {
                    String[] cmd = new String[]{"xdg-open", "https://vendor.example/sqlife/help?subject=" + subject};
                    Runtime.getRuntime().exec(cmd);
                } else {
                    Desktop.getDesktop().browse(new URI("https://vendor.example/sqlife/help?subject=" + subject));
                }
            } catch (Exception e) {
                // Failures are only logged and are not passed on to the caller.
                log.error("Open web site failed", e);
            }
        }
    }

    /**
     * FontIcon 工况状态变化动画
     */
    public static void setWorkingStatus(FontIcon fontIcon, SimpleBooleanProperty workingProperty) {
        // The current fill is captured once and used as the resting colour the pulse starts from.
        Color ori = (Color) fontIcon.getFill();

        Color brighter = ori.brighter();
        FillTransition ft = new FillTransition(Duration.seconds(1), fontIcon, ori, brighter);
        // Auto-reverse with indefinite cycles fades to the brighter colour over one second and
        // back over the next, until stopped.
        ft.setAutoReverse(true);
        ft.setCycleCount(Animation.INDEFINITE);

        // The listener reacts only to changes, so a property that is already true when this is
        // called starts no animation until it flips.
        workingProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                ft.play();
            } else {
                ft.stop();
                // Rotation is reset on stop in case the icon was rotated elsewhere while working.
                fontIcon.setRotate(0);
            }
        });
    }

    /**
     * apply theme to scene
     */
    public static void applyThemeToScene(Scene scene, String theme) {
        //remove the previous css
        scene.getStylesheets().clear();

        // The stylesheet list was cleared above, so exactly one theme sheet remains. A null or
        // unknown theme gets the light styles.css. A missing resource throws NullPointerException
        // through requireNonNull.
        if ("Dark".equals(theme)) {
            String darkStyle = Objects.requireNonNull(DesktopApp.class.getResource("styles-dark.css")).toExternalForm();
            scene.getStylesheets().add(darkStyle);
        } else if ("Material You".equals(theme)) {
            String androidTheme = Objects.requireNonNull(DesktopApp.class.getResource("styles-md3-you.css")).toExternalForm();
            scene.getStylesheets().add(androidTheme);
        } else if ("Ant Design".equals(theme)) {
            String adTheme = Objects.requireNonNull(DesktopApp.class.getResource("styles-ad.css")).toExternalForm();
            scene.getStylesheets().add(adTheme);
        } else {
            String lightStyle = Objects.requireNonNull(DesktopApp.class.getResource("styles.css")).toExternalForm();
            scene.getStylesheets().add(lightStyle);
        }
    }

    /**
     * apply theme to parent
     */
    public static void applyThemeToScene(Parent parent, String theme) {
        //remove the previous css
        parent.getStylesheets().clear();

        // This overload does the same as the Scene version but scopes the sheet to one subtree,
        // for example a popup root.
        if ("Dark".equals(theme)) {
            String darkStyle = Objects.requireNonNull(DesktopApp.class.getResource("styles-dark.css")).toExternalForm();
            parent.getStylesheets().add(darkStyle);
        } else if ("Material You".equals(theme)) {
            String androidTheme = Objects.requireNonNull(DesktopApp.class.getResource("styles-md3-you.css")).toExternalForm();
            parent.getStylesheets().add(androidTheme);
        } else if ("Ant Design".equals(theme)) {
            String adTheme = Objects.requireNonNull(DesktopApp.class.getResource("styles-ad.css")).toExternalForm();
            parent.getStylesheets().add(adTheme);
        } else {
            String lightStyle = Objects.requireNonNull(DesktopApp.class.getResource("styles.css")).toExternalForm();
            parent.getStylesheets().add(lightStyle);
        }
    }

    public static TextInputDialog createInputDialog(String defaultValue, String title, String contentText, Window window) {
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        dialog.setTitle(title);
        // Header and graphic are removed so that only the content text and the input field show.
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        dialog.setContentText(contentText);
        // 设置模态窗口
        dialog.initModality(Modality.APPLICATION_MODAL);
        // 设置父窗口（可选，如果需要确保对话框在主窗口的中间显示）
        dialog.initOwner(window);

        return dialog;
    }

    /**
     * setup clearButton for field
     * fields
     */
    public static void setupClearButtonField(CustomTextField... fields) {
        for (CustomTextField field : fields) {
            if (field != null) {
                try {
                    // ControlsFX's clear-button setup is not public, so it is looked up and opened
                    // by reflection. The clear button is installed into the field's right-side
                    // node property.
                    Method method = TextFields.class.getDeclaredMethod("setupClearButtonField", TextField.class, ObjectProperty.class);
                    method.setAccessible(true);

                    // The null target marks a static call.
                    method.invoke(null, field, field.rightProperty());
                } catch (Exception e) {
                    // A failure is logged for that field only, and the loop goes on to the rest.
                    // Null entries are skipped.
                    log.error("Setup clear button failed", e);
                }
            }
        }
    }

    /**
     * setup clearButton for field
     * fields
     */
    public static void setupClearButtonPwdField(CustomPasswordField... fields) {
        for (CustomPasswordField field : fields) {
            if (field != null) {
                try {
                    // This is the same reflective call as for plain text fields. A
                    // CustomPasswordField is passed where the method expects a TextField, together
                    // with its own right property.
                    Method method = TextFields.class.getDeclaredMethod("setupClearButtonField", TextField.class, ObjectProperty.class);
                    method.setAccessible(true);

                    method.invoke(null, field, field.rightProperty());
                } catch (Exception e) {
                    log.error("Setup clear button failed", e);
                }
            }
        }
    }

}
