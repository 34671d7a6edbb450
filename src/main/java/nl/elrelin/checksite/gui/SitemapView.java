/*
 * Draws the link tree of a site report in a scrollable panel, animates it, and lets the user hover
 * over and click pages. display swaps in a new AnimatedSitemap and marks the layout dirty; the
 * next paint draws the visible part, records each page's on-screen rectangle in hitAreas, and then
 * resizes the panel to fit. Mouse motion and clicks are resolved against those rectangles, so
 * hover and selection only work after a paint. Clicking a page with found checks selects its first
 * check, notifies every registered SelectionListener and opens a popup listing those checks, while
 * the animator drives onFrame to advance and repaint the sitemap.
 */
package nl.elrelin.checksite.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.Tuple;
import nl.elrelin.util.animation.Animatable;
import nl.elrelin.util.swing.SwingAnimator;
import nl.elrelin.util.swing.Utils2D;

/**
 * Creates a visualization of the tree-like structure of hyperlinks on a particular website.
 */
public class SitemapView extends JPanel implements View, Animatable {

    private SiteReport displayedReport;
    private AnimatedSitemap sitemap;
    private List<SelectionListener> listeners;

    private SwingAnimator animator;
    private JScrollPane scrollPane;
    /**
     * Page and check last chosen; each sitemap paint draws a ring around this page, and display
     * resets it.
     */
    private Tuple<Href,Check> selected;
    /**
     * Page under the mouse, compared by reference in setHover.
     */
    private Href hover;
    /**
     * Set when a new sitemap is displayed; paintComponent clears it and calls reLayout after
     * painting, so the panel is resized once per report.
     */
    private boolean boundsDirty;
    /**
     * Page rectangles in panel coordinates, rebuilt on every sitemap paint and used for clicks,
     * hover and the hover label; HashMap order means that when rectangles overlap, which one
     * matches first is not fixed.
     */
    private Map<Href,Rectangle> hitAreas;
    /**
     * One 16x16 icon per severity, built on the first paint because it borrows that paint's font.
     */
    private Map<Check.Severity,ImageIcon> iconCache;
    private JPopupMenu popup;

    private static final int MARGIN = 20;
    private static final Color SELECTION_BORDER_COLOR = new Color(73, 153, 218);
    private static final Stroke SELECTION_STROKE = new BasicStroke(3f);
    private static final float HOVER_FONT_SIZE = 9;

    /**
     * The animator starts right away, so onFrame may run before any report is displayed; it does
     * nothing until a sitemap exists.
     */
    public SitemapView(){
        super(null);
        setOpaque(true);

        listeners = new ArrayList<SelectionListener>();
        boundsDirty = false;
        hitAreas = new HashMap<Href,Rectangle>();
        iconCache = new HashMap<Check.Severity,ImageIcon>();
        popup = new JPopupMenu();

        createScrollPane();
        addListeners();

        setPreferredSize(new Dimension(600, 200));
        setFocusable(true);
        requestFocus();

        animator = new SwingAnimator();
        animator.animate(this);
        animator.start();
    }

    /**
     * Each scroll repaints because paintSitemap only draws pages inside the visible rectangle read
     * at paint time.
     */
    private void createScrollPane(){
        AdjustmentListener scrollbarListener = new AdjustmentListener(){
            public void adjustmentValueChanged(AdjustmentEvent e){
                repaint();
            }
        };

        scrollPane = new JScrollPane(this);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getHorizontalScrollBar().addAdjustmentListener(scrollbarListener);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
        scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollbarListener);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
    }

    private void addListeners(){
        addMouseListener(new MouseAdapter(){
            public void mouseReleased(MouseEvent e){
                select(e.getX(), e.getY());
            }
        });
        this.addMouseMotionListener(new MouseMotionListener(){
            public void mouseMoved(MouseEvent e){
                checkMouseOver(e.getX(), e.getY());
            }
            public void mouseDragged(MouseEvent e){
            }
        });
    }

    /**
     * Order matters: the sitemap paint refreshes hitAreas, paintHover then reads them, and the
     * relayout runs last, after the sitemap has been painted.
     */
    protected void paintComponent(Graphics g){
        super.paintComponent(g);
        Graphics2D g2 = Utils2D.createGraphics(g, true, false);

        if(iconCache.isEmpty()){
            recreateIconCache(g2);
        }

        if(shouldPaintSitemap()){
            paintSitemap(g2, getVisibleRect());
        }

        if(hover != null){
            paintHover(g2);
        }

        if(boundsDirty){
            boundsDirty = false;
            reLayout();
        }
    }

    private boolean shouldPaintSitemap(){
        return displayedReport != null && sitemap != null;
    }

    /**
     * Pages outside the clip are skipped; a null clip paints them all.
     */
    private void paintSitemap(Graphics2D g2, Rectangle clip){
        sitemap.setClip(clip);
        // The sitemap's origin is the panel's horizontal centre, MARGIN px from the top; its
        // rectangles are relative to that origin, e.g. width 800 and a rectangle at (-30, 40) give
        // a hit area at (370, 60).
        sitemap.paintSitemap(g2, getWidth() / 2, MARGIN);

        hitAreas.clear();
        for(Map.Entry<Href,Rectangle> entry : sitemap.getPageBoundingRectangles().entrySet()){
            Rectangle area = new Rectangle();
            area.x = entry.getValue().x + getWidth() / 2;
            area.y = entry.getValue().y + MARGIN;
            area.width = entry.getValue().width;
            area.height = entry.getValue().height;
            hitAreas.put(entry.getKey(), area);

            if(selected != null && entry.getKey().equals(selected.getLeft())){
                Stroke oldStroke = g2.getStroke();
                g2.setStroke(SELECTION_STROKE);
                g2.setColor(SELECTION_BORDER_COLOR);
                // A 14x14 ring centred on the rectangle's horizontal middle, spanning 13 to 27 px
                // below its top.
                g2.drawOval(area.x + area.width/2 - 7, area.y + 13, 14, 14);
                g2.setStroke(oldStroke);
            }
        }
    }

    /**
     * Draws the count of found checks for the hovered page, centred horizontally and 14 px below
     * its rectangle, in 9-point type.
     */
    private void paintHover(Graphics2D g2){
        Rectangle hoverArea = hitAreas.get(hover);
        int x = hoverArea.x + hoverArea.width/2;
        int y = hoverArea.y + hoverArea.height + 14;
        String foundLabel = Preferences.getInstance().getString("gui.sitemapView.found",
                displayedReport.getPageReport(hover).getFound().size());

        g2.setColor(getForeground());
        g2.setFont(g2.getFont().deriveFont(Font.PLAIN, HOVER_FONT_SIZE));
        Utils2D.drawStringCentered(g2, foundLabel, x, y);
    }

    /**
     * Sizes the panel to the sitemap's insets plus MARGIN on each side, e.g. insets left 300,
     * right 250, bottom 500 give 590x540, then scrolls so the middle is visible: with a 400 px
     * wide view, x = 295 - 200 = 95.
     */
    private void reLayout(){
        Insets sitemapInsets = sitemap.getSitemapInsets();
        int newWidth = sitemapInsets.left + sitemapInsets.right + 2*MARGIN;
        int newHeight = sitemapInsets.bottom + 2*MARGIN;
        setPreferredSize(new Dimension(newWidth, newHeight));

        scrollPane.setViewportView(this);
        int x = newWidth/2 - getVisibleRect().width/2;
        scrollRectToVisible(new Rectangle(x, 0, getWidth(), getHeight()));
    }

    /**
     * A null report clears the view; selection and hover are reset in both cases.
     */
    public void display(Href base, SiteReport report){
        displayedReport = report;

        if(displayedReport != null){
            sitemap = new AnimatedSitemap(displayedReport, true);
            boundsDirty = true;
        } else {
            sitemap = null;
        }

        selected = null;
        hover = null;
        repaint();
    }

    public JComponent getComponent(){
        return scrollPane;
    }

    /**
     * Ignored without a report; the first hit rectangle containing the point decides the page.
     */
    private void select(int x, int y){
        if(displayedReport == null){
            return;
        }

        for(Map.Entry<Href,Rectangle> entry : hitAreas.entrySet()){
            if(entry.getValue().contains(x, y)){
                selectPage(entry.getKey(), x, y);
                break;
            }
        }
    }

    /**
     * Pages with no found checks are ignored: nothing is selected and no popup appears.
     */
    private void selectPage(Href page, int x, int y){
        List<Check> found = displayedReport.getPageReport(page).getFound();
        if(!found.isEmpty()){
            select(page, found.get(0));
            showPopup(page, found, x, y);
        }
    }

    /**
     * The popup is hidden and emptied before reuse; each item, labelled with its check's text and
     * severity icon, reselects this page with that check.
     */
    private void showPopup(final Href page, List<Check> found, int x, int y){
        popup.setVisible(false);
        popup.removeAll();

        for(final Check check : found){
            JMenuItem pageItem = new JMenuItem(Preferences.getInstance().getString(check),
                    iconCache.get(check.getSeverity()));
            pageItem.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    select(page, check);
                }
            });
            popup.add(pageItem);
        }

        popup.show(this, x, y);
    }

    /**
     * Listeners are notified in registration order, even when the same page and check are chosen
     * again.
     */
    private void select(Href selectedPage, Check selectedCheck){
        selected = Tuple.of(selectedPage, selectedCheck);
        repaint();

        for(SelectionListener sl : listeners){
            sl.onSelectionChange(selectedPage, selectedCheck);
        }
    }

    /**
     * Uses equals, so registering an equal listener twice adds it once.
     */
    public void addSelectionListener(SelectionListener sl){
        if(!listeners.contains(sl)){
            listeners.add(sl);
        }
    }

    public void removeSelectionListener(SelectionListener sl){
        listeners.remove(sl);
    }

    private void checkMouseOver(int x, int y){
        if(displayedReport == null){
            setHover(null, null);
        } else {
            updateTooltip(x, y);
        }
    }

    /**
     * Only visited pages get hover; the tooltip shows the page and, when the page has a title,
     * that title on a second line.
     */
    private void updateTooltip(int x, int y){
        for(Map.Entry<Href,Rectangle> entry : hitAreas.entrySet()){
            Href page = entry.getKey();
            if(entry.getValue().contains(x, y) && displayedReport.hasVisited(page)){

                String title = displayedReport.getPageReport(page).getTitle();
                title = title != null ? "<br>" + title : "";
                String tooltip = "<html>" + page.toString() + title + "</html>";

                setHover(page, tooltip);
                return;
            }
        }

        setHover(null, null);
    }

    /**
     * Reference comparison means moving within the same page neither repaints nor resets the
     * tooltip; a change also updates the sitemap's highlighted links.
     */
    private void setHover(Href hover, String tooltip){
        if(this.hover != hover){
            this.hover = hover;
            setToolTipText(tooltip);
            if(sitemap != null){
                sitemap.setHighlightedLink(hover);
            }
            repaint();
        }
    }

    /**
     * Draws the SEVERITY_ARROWS string of each severity in its SEVERITY_COLORS colour, centred at
     * x 8 with y 14 in the 16x16 image.
     */
    private void recreateIconCache(Graphics2D g2){
        for(Check.Severity severity : Check.Severity.values()){
            BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

            Graphics2D imageG2 = Utils2D.createGraphics(icon, true, false);
            imageG2.setFont(g2.getFont());
            imageG2.setColor(SEVERITY_COLORS.get(severity));
            Utils2D.drawStringCentered(imageG2, SEVERITY_ARROWS.get(severity), 8, 14);
            imageG2.dispose();

            iconCache.put(severity, new ImageIcon(icon));
        }
    }

    /**
     * Requires a displayed report, whose base is used in the title. Painting immediately first
     * applies any pending relayout so the preferred height is current; the export then paints the
     * whole sitemap with a null clip onto a white background below the bold 24-point title.
     */
    public void exportSiteResults(OutputStream dest) throws IOException {
        paintImmediately(0, 0, getWidth(), getHeight());

        BufferedImage image = new BufferedImage(getWidth(), getPreferredSize().height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = Utils2D
                .createGraphics(image, true, true);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());

        g2.setColor(Color.BLACK);
        g2.setFont(g2.getFont().deriveFont(Font.BOLD).deriveFont(24f));
        g2.drawString(Preferences.getInstance().getString("gui.sitemapTitle", displayedReport.getBase()), MARGIN, MARGIN*2);

        paintSitemap(g2, null);

        g2.dispose();

        Utils2D.savePNG(image, dest);
    }

    /**
     * Repaints on every frame while a sitemap exists.
     */
    public void onFrame(float deltaTime){
        if(sitemap != null){
            sitemap.onFrame(deltaTime);
            repaint();
        }
    }
}
