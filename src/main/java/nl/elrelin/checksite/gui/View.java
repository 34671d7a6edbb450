/*
 * Contract shared by the report views: display fills a view from a report, getComponent gives the
 * Swing component to place, and selection listeners hear of a chosen page and check. The constants
 * keep severity and verdict symbols and colors the same across views.
 */
package nl.elrelin.checksite.gui;

import com.google.common.collect.ImmutableMap;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.checksite.runner.Verdict;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.swing.Utils2D;

public interface View {
    
    /**
     * CRITICAL and MAJOR share one arrow and MINOR and TRIVIAL share another, so the arrow tells
     * only high from low while the color tells the four apart.
     */
    public static final Map<Check.Severity, String> SEVERITY_ARROWS = ImmutableMap.of(
            Check.Severity.CRITICAL, "\u25B2",
            Check.Severity.MAJOR, "\u25B2",
            Check.Severity.MINOR, "\u25BC",
            Check.Severity.TRIVIAL, "\u25BC");

    /**
     * A severity or verdict missing from these maps looks up as null.
     */
    public static final Map<Check.Severity, Color> SEVERITY_COLORS = ImmutableMap.of(
            Check.Severity.CRITICAL, Utils2D.fromHexColor("#FF0000"),
            Check.Severity.MAJOR, Utils2D.fromHexColor("#FF4E33"),
            Check.Severity.MINOR, Utils2D.fromHexColor("#FF941A"),
            Check.Severity.TRIVIAL, Utils2D.fromHexColor("#e6dc1a"));
    
    public static final Map<Verdict, Color> VERDICT_COLORS = ImmutableMap.of(
            Verdict.WEB_STANDARDS, Utils2D.fromHexColor("#00C800"),
            Verdict.MINOR_ISSUES, Utils2D.fromHexColor("#96C800"),
            Verdict.SOME_ISSUES, Utils2D.fromHexColor("#FF941A"),
            Verdict.SERIOUS_PROBLEMS, Utils2D.fromHexColor("#FF4E33"),
            Verdict.UNKNOWN, Utils2D.fromHexColor("#FF0000"));

    /**
     * Both views here accept a null report and are left empty by it.
     */
    public void display(Href base, SiteReport report);

    public JComponent getComponent();

    public void addSelectionListener(SelectionListener sl);

    public void removeSelectionListener(SelectionListener sl);
}
