/*
 * Draws the pages and links of a SiteReport as an animated tree whose root page sits at the
 * origin, with each depth one row lower. On every frame, onFrame first calls syncWithReport to add
 * markers for newly visited pages, then advances each marker's timeline. Painting reads the same
 * concurrent collections while frames may add to them, and callers shift the whole tree with
 * offsetX and offsetY. The highlighted page decides which links are drawn, and the clip set by the
 * caller decides which page markers are drawn.
 */
package nl.elrelin.checksite.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.util.animation.Animatable;
import nl.elrelin.util.animation.Interpolation;
import nl.elrelin.util.animation.Timeline;
import nl.elrelin.util.animation.TimelineAnimation;
import nl.elrelin.util.swing.AnimatedColor;
import nl.elrelin.util.swing.Utils2D;

public class AnimatedSitemap implements Animatable {

    private SiteReport report;
    private Map<Href, PageMarker> pages;
    private Set<LinkMarker> links;
    /**
     * Page whose links are drawn; while it is null, paintSitemap draws no links.
     */
    private Href highlightedLink;
    /**
     * Area in painted coordinates outside which page markers are skipped; null means all are
     * painted.
     */
    private Rectangle clip;

    private static final int PAGE_BOX_WIDTH = 100;
    private static final int PAGE_BOX_HEIGHT = 80;
    private static final Color PAGE_DOT_COLOR = new Color(50, 50, 50);

    private static final Stroke LINK_STROKE = new BasicStroke(2f);

    private static final Color LABEL_COLOR = new Color(50, 50, 50);
    private static final Color LABEL_BACKGROUND = new Color(255, 255, 255, 192);
    private static final float LABEL_FONT_SIZE_NORMAL = 11f;
    private static final float LABEL_FONT_SIZE_SMALL = 8f;

    private static final int BOUNDS_TOP = 20;
    private static final int BOUNDS_BOTTOM = 40;

    public AnimatedSitemap(SiteReport report, boolean showEndResult) {
        this.report = report;
        // The map and the set are concurrent so painting can iterate the pages and links while
        // onFrame adds new markers.
        this.pages = new ConcurrentHashMap<>();
        this.links = ConcurrentHashMap.newKeySet();
        this.highlightedLink = null;

        if (showEndResult) {
            // Skips the grow-in animations so the finished sitemap is shown at once.
            animateToEnd();
        }
    }

    @Override
    public void onFrame(float deltaTime) {
        syncWithReport();

        for (Map.Entry<Href, PageMarker> entry : pages.entrySet()) {
            entry.getValue().onFrame(deltaTime);
        }
        // Links are copied to an array first, so a marker added during this pass is not advanced
        // until the next frame.
        LinkMarker[] linksSnapshot = links.toArray(new LinkMarker[0]);
        for (LinkMarker linkMarker : linksSnapshot) {
            linkMarker.onFrame(deltaTime);
        }
    }

    /**
     * Jumps each timeline to its end instead of advancing it by a time step.
     */
    private void animateToEnd() {
        syncWithReport();

        for (Map.Entry<Href, PageMarker> entry : pages.entrySet()) {
            entry.getValue().getTimeline().end();
        }
        LinkMarker[] linksSnapshot = links.toArray(new LinkMarker[0]);
        for (LinkMarker linkMarker : linksSnapshot) {
            linkMarker.getTimeline().end();
        }
    }

    private void syncWithReport() {
        // Only pages without a marker are handled, so each page's position is computed once and
        // never changes as more pages arrive.
        Set<Href> addedSinceLast = new HashSet<>(report.getVisitedPages());
        addedSinceLast.removeAll(pages.keySet());

        for (Href page : addedSinceLast) {
            Point position = determinePosition(page);
            Href base = report.getBase();
            pages.put(page, new PageMarker(page, position,
                    getPageLabel(page, base), page.equals(base)));
        }

        // All new page markers exist before this loop starts, so a child can link to a parent that
        // arrived in the same pass; if the parent has no marker yet, no link is added for that
        // child here.
        for (Href page : addedSinceLast) {
            Href parent = report.getDirectParent(page);
            if (parent != null && pages.containsKey(parent)) {
                links.add(new LinkMarker(pages.get(parent), pages.get(page)));
            }
        }
    }

    private String getPageLabel(Href page, Href base) {
        if (page.equals(base)) {
            // The root is labelled with its full address; every other page is labelled relative to
            // the root.
            return page.toString();
        } else {
            return page.toRelative(base);
        }
    }

    private Point determinePosition(Href page) {
        if (page.equals(report.getBase())) {
            return new Point(0, 0);
        }

        // Places the page in row depth and uses its rank among pages at that depth for the
        // horizontal offset, counted in box widths; for example the third page at depth 1 gets
        // offset -1.5, so x = -150 and y = 80 - 4.5, which rounds to 76.
        int depth = report.getPageDepth(page);
        Set<Href> pagesAtDepth = getPagesAtDepth(depth);
        double offset = calculateOffset(page, pagesAtDepth);

        double x = offset * PAGE_BOX_WIDTH;
        double y = depth * PAGE_BOX_HEIGHT;

        // Pages further from the center are raised slightly to form a curve.
        double curve = -2.0 * Math.pow(offset, 2);
        return new Point((int) Math.round(x), (int) Math.round(y + curve));
    }

    // Siblings are placed alternately on the left and right of the center.
    private double calculateOffset(Href page, Set<Href> pagesAtDepth) {
        boolean onTheLeft = false;
        double offset = 0.0;

        for (Href sibling : pagesAtDepth) {
            onTheLeft = !onTheLeft;
            offset = calculateNewOffset(offset, onTheLeft);

            if (sibling.equals(page)) {
                break;
            }
        }

        if (onTheLeft) {
            offset = -offset;
        }
        return offset;
    }

    private double calculateNewOffset(double offset, boolean onTheLeft) {
        if (onTheLeft) {
            // The offset grows only on left turns, so each right-hand page mirrors the left-hand
            // page before it; the first step is half a box so no page lands exactly on the center
            // line.
            offset += (offset == 0.0) ? 0.5 : 1.0;
        }
        return offset;
    }

    /**
     * A LinkedHashSet keeps the report's page order, which calculateOffset depends on.
     */
    private Set<Href> getPagesAtDepth(int depth) {
        Set<Href> atDepth = new LinkedHashSet<>();
        for (Href page : report.getVisitedPages()) {
            if (report.getPageDepth(page) == depth) {
                atDepth.add(page);
            }
        }
        return atDepth;
    }

    public void paintSitemap(Graphics2D g2, int offsetX, int offsetY) {
        // Links are painted before pages so the dots and labels cover the line ends.
        for (LinkMarker linkMarker : links) {
            if (isHighlighted(linkMarker)) {
                linkMarker.paintAnimation(g2, offsetX, offsetY, clip);
            }
        }

        for (PageMarker pageMarker : pages.values()) {
            pageMarker.paintAnimation(g2, offsetX, offsetY, clip);
        }
    }

    /**
     * Comparing with a null highlight gives false, so no link counts as highlighted while none is
     * set.
     */
    private boolean isHighlighted(LinkMarker linkMarker) {
        return linkMarker.from.page.equals(highlightedLink) ||
                linkMarker.to.page.equals(highlightedLink);
    }

    private int getLeft() {
        // Starting at 0 keeps the root, at the origin, inside the extent even when every page is
        // on one side; for example a leftmost x of -150 gives 200.
        int minX = 0;
        for (PageMarker pageMarker : pages.values()) {
            minX = Math.min(minX, pageMarker.getX());
        }
        return Math.abs(minX - (PAGE_BOX_WIDTH / 2));
    }

    private int getRight() {
        int maxX = 0;
        for (PageMarker pageMarker : pages.values()) {
            maxX = Math.max(maxX, pageMarker.getX());
        }
        return maxX + (PAGE_BOX_WIDTH / 2);
    }

    private int getHeight() {
        int maxY = 0;
        for (PageMarker pageMarker : pages.values()) {
            maxY = Math.max(maxY, pageMarker.getY());
        }
        return maxY + PAGE_BOX_HEIGHT;
    }

    public Insets getSitemapInsets() {
        // The insets give how far the tree reaches from the origin: no space above the root, and
        // the left, bottom and right reach of the boxes.
        return new Insets(0, getLeft(), getHeight(), getRight());
    }

    public void setClip(Rectangle clip) {
        this.clip = clip;
    }

    public Rectangle getClip() {
        return clip;
    }

    /**
     * Each rectangle is centered horizontally on the dot, starts 20 above it and reaches 40 below
     * it, so it covers the dot and its label.
     */
    public Map<Href, Rectangle> getPageBoundingRectangles() {
        Map<Href, Rectangle> pageBounds = new HashMap<>();
        for (Map.Entry<Href, PageMarker> entry : pages.entrySet()) {
            Rectangle bounds = new Rectangle();
            bounds.x = entry.getValue().getX() - (PAGE_BOX_WIDTH / 2);
            bounds.y = entry.getValue().getY() - BOUNDS_TOP;
            bounds.width = PAGE_BOX_WIDTH;
            bounds.height = BOUNDS_TOP + BOUNDS_BOTTOM;
            pageBounds.put(entry.getKey(), bounds);
        }
        return pageBounds;
    }

    public void setHighlightedLink(Href highlightedLink) {
        this.highlightedLink = highlightedLink;

        if (highlightedLink != null) {
            for (LinkMarker linkMarker : links) {
                if (linkMarker.from.page.equals(highlightedLink) ||
                        linkMarker.to.page.equals(highlightedLink)) {
                    // The colour animation of each link touching the newly highlighted page is
                    // reset.
                    linkMarker.color.reset();
                }
            }
        }
    }

    public Href getHighlightedLink() {
        return highlightedLink;
    }

    /**
     * Dot and label for one page; its timeline holds the dot diameter, which stays 0 until time
     * 0.3 and then eases to 10 by time 0.6.
     */
    private static class PageMarker extends TimelineAnimation {

        private Href page;
        private Point position;
        private String label;
        private boolean root;

        public PageMarker(Href page, Point position, String label, boolean root) {
            super(new Timeline(Interpolation.EASE).addKeyFrame(0f, 0f).addKeyFrame(0.3f, 0f)
                    .addKeyFrame(0.6f, 10f));
            this.page = page;
            this.position = position;
            this.label = label;
            this.root = root;
        }

        public void paintAnimation(Graphics2D g2, int offsetX, int offsetY, Rectangle clip) {
            int realX = offsetX + position.x;
            int realY = offsetY + position.y;

            // Only the dot's center is tested against the clip, so a marker whose center is
            // outside is skipped as a whole, label included.
            if (clip != null && !clip.contains(realX, realY)) {
                return;
            }

            int size = Math.round(timeline.getValue());
            g2.setColor(PAGE_DOT_COLOR);
            g2.fillOval(realX - (size / 2), realY - (size / 2), size, size);
            paintLabel(g2, realX, realY);
        }

        private void paintLabel(Graphics2D g2, int realX, int realY) {
            Font labelFont = g2.getFont().deriveFont(Font.BOLD, LABEL_FONT_SIZE_NORMAL);
            g2.setFont(labelFont);
            int maxBoxWidth = PAGE_BOX_WIDTH - 10;

            // Labels wider than 90 pixels are first tried at the small font size and, if still too
            // wide, split in two; the root label always stays at normal size on one line.
            if (g2.getFontMetrics().stringWidth(label) > maxBoxWidth && !root) {
                Font smallLabelFont = labelFont.deriveFont(Font.BOLD, LABEL_FONT_SIZE_SMALL);
                g2.setFont(smallLabelFont);

                if (g2.getFontMetrics().stringWidth(label) <= maxBoxWidth) {
                    paintLabelLine(g2, label, realX, realY);
                } else {
                    String[] lines = new String[] {eatLine(g2, label, maxBoxWidth), ""};
                    // The second line is the rest of the label after the first line and is not
                    // measured.
                    lines[1] = label.substring(lines[0].length());
                    paintLabelLine(g2, lines, realX, realY);
                }
            } else {
                paintLabelLine(g2, label, realX, realY);
            }
        }

        private void paintLabelLine(Graphics2D g2, String[] lines, int realX, int realY) {
            FontMetrics fontMetrics = g2.getFontMetrics();
            int labelWidth = fontMetrics.stringWidth(lines[0]);
            // The backing box is 20 pixels tall for one line and 33 for two, starting 10 below the
            // dot and padded 5 pixels on each side of the widest line.
            int labelHeight = 20;

            if (lines.length >= 2) {
                labelWidth = Math.max(labelWidth, fontMetrics.stringWidth(lines[1]));
                labelHeight = 33;
            }

            g2.setColor(LABEL_BACKGROUND);
            g2.fillRoundRect(realX - (labelWidth / 2) - 5, realY + 10, labelWidth + 10,
                    labelHeight, 15, 15);
            g2.setColor(LABEL_COLOR);
            Utils2D.drawStringCentered(g2, lines[0], realX, realY + 25);

            if (lines.length >= 2) {
                Utils2D.drawStringCentered(g2, lines[1], realX, realY + 37);
            }
        }

        private void paintLabelLine(Graphics2D g2, String line, int realX, int realY) {
            paintLabelLine(g2, new String[] {line}, realX, realY);
        }

        /**
         * Returns the longest prefix that fits: if the first i characters are too wide, the first
         * i - 1 are returned; if no tested prefix is too wide, the whole string is returned.
         */
        private String eatLine(Graphics2D g2, String str, int maxBoxWidth) {
            FontMetrics fontMetrics = g2.getFontMetrics();
            for (int i = 1; i < str.length(); i++) {
                if (fontMetrics.stringWidth(str.substring(0, i)) > maxBoxWidth) {
                    return str.substring(0, i - 1);
                }
            }
            return str;
        }

        public int getX() {
            return position.x;
        }

        public int getY() {
            return position.y;
        }
    }

    /**
     * Line from a parent page to a child page; its timeline goes linearly from 0 to 1 by time 0.6
     * and sets how much of the line is drawn.
     */
    private static class LinkMarker extends TimelineAnimation {

        private AnimatedColor color;
        private PageMarker from;
        private PageMarker to;

        public LinkMarker(PageMarker from, PageMarker to) {
            super(new Timeline(Interpolation.LINEAR).addKeyFrame(0f, 0f).addKeyFrame(0.6f, 1f));

            color = new AnimatedColor(new Color(50, 50, 50, 0), Interpolation.EASE);
            color.addKeyFrame(0.5f, new Color(50, 50, 50, 128));
            // The fade from transparent to half-opaque grey is ended at once, so a new link shows
            // its final colour; only a reset from setHighlightedLink plays the fade.
            color.end();

            this.from = from;
            this.to = to;
        }

        @Override
        public void onFrame(float deltaTime) {
            super.onFrame(deltaTime);
            color.onFrame(deltaTime);
        }

        public void paintAnimation(Graphics2D g2, int offsetX, int offsetY, Rectangle clip) {
            // The line grows from the parent toward the child; for example from (0, 0) to (-50,
            // 80) at timeline value 0.5 it ends at (-25, 40).
            int deltaX = Math.round((to.getX() - from.getX()) * timeline.getValue());
            int deltaY = Math.round((to.getY() - from.getY()) * timeline.getValue());

            Stroke oldStroke = g2.getStroke();
            g2.setStroke(LINK_STROKE);
            g2.setColor(color);
            g2.drawLine(offsetX + from.getX(),
                    offsetY + from.getY(),
                    offsetX + from.getX() + deltaX,
                    offsetY + from.getY() + deltaY);
            // The stroke is restored so the page dots and labels painted afterwards keep the
            // caller's stroke.
            g2.setStroke(oldStroke);
        }
    }
}
