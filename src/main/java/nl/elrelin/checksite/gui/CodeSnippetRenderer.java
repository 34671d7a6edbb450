/*
 * Paints the code snippet of one occurrence chosen from a list, with a line-number gutter and a
 * rounded box around the marked line range that briefly springs outward whenever the selection
 * changes. setDisplayed supplies the catalog and the occurrence list. setSelected picks an index,
 * and refreshDisplayedSnippet updates the previous/next buttons and the counter label and restarts
 * the spring timeline. onFrame advances that timeline and repaints. When the selected occurrence
 * has no marker, a centered message is painted instead: an underlined link text if a click link is
 * set, otherwise a no-preview text.
 */
package nl.elrelin.checksite.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import nl.elrelin.checksite.runner.CodeSnippetCatalog;
import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.util.Range;
import nl.elrelin.util.Relation;
import nl.elrelin.util.Tuple;
import nl.elrelin.util.animation.Animatable;
import nl.elrelin.util.animation.Interpolation;
import nl.elrelin.util.animation.KeyFrame;
import nl.elrelin.util.animation.Timeline;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.SwingAnimator;
import nl.elrelin.util.swing.SwingUtils;
import nl.elrelin.util.swing.Utils2D;

public class CodeSnippetRenderer extends JPanel implements Animatable {

    private CodeSnippetCatalog catalog;

    /**
     * Never null once the constructor has run, because setDisplayed replaces null with an empty
     * list.
     */
    private List<Occurrence> displayed;
    /**
     * Either an element of displayed or null; it is matched against the list by identity, not by
     * equals.
     */
    private Occurrence selected;
    /**
     * When set, the no-marker view shows link text, and every mouse release opens this link
     * instead of the full page.
     */
    private Href clickLink;

    private JButton prevButton;
    private JButton nextButton;
    private JLabel occurrenceLabel;

    private Font lineNumberFont;
    private Font codeFont;

    /**
     * Its value is the number of pixels by which the marker box grows past its resting size on
     * each side.
     */
    private Timeline springEffect;

    private static final Color TEXT_COLOR = new Color(0, 0, 0);
    private static final Color DISABLED_TEXT_COLOR = new Color(120, 120, 120);

    private static final Color LINK_COLOR = new Color(0, 0, 200);

    private static final Color LINE_NUMBER_BACKGROUND = new Color(200, 200, 200);
    private static final Color LINE_NUMBER_BORDER = new Color(100, 100, 100);
    /**
     * Code text is drawn at x 50, which leaves a gap past the gutter line at x 40.
     */
    private static final int LINE_NUMBER_WIDTH = 40;

    /**
     * Row i has its baseline at (i + 1) * 18, so row 0 sits at y 18.
     */
    private static final int LINE_HEIGHT = 18;
    
    private static final Color PROBLEM_BACKGROUND = new Color(255, 221, 221);
    private static final Color PROBLEM_BORDER = new Color(204, 0, 0);
    
    private static final Color BACKGROUND_COLOR = new Color(220, 220, 220);

    public CodeSnippetRenderer(){
        super(new BorderLayout(0, 0));
        setOpaque(true);
        setBackground(BACKGROUND_COLOR);
        setBorder(BorderFactory.createLineBorder(new Color(180, 180, 180), 1));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(createOccurrencePanel(), BorderLayout.EAST);

        lineNumberFont = getFont().deriveFont(9f);
        codeFont = Preferences.getInstance().getCodeFont();

        // The value rises from 0 to 6 at position 0.2 and falls back to 0 at 0.3, so the box
        // bulges out and then settles.
        springEffect = new Timeline(Interpolation.EASE, false);
        springEffect.addKeyFrame(new KeyFrame(0f, 0f));
        springEffect.addKeyFrame(new KeyFrame(0.2f, 6f));
        springEffect.addKeyFrame(new KeyFrame(0.3f, 0f));
        springEffect.end();

        // These calls must come after the buttons and the timeline exist, because setDisplayed
        // reaches refreshDisplayedSnippet, which enables the buttons and resets the timeline. With
        // (null, null) the catalog is null, the list is empty and nothing is selected.
        addListeners();
        setDisplayed(null, null);

        SwingAnimator animator = new SwingAnimator();
        animator.animate(this);
        animator.start();
    }

    private JPanel createOccurrencePanel(){
        prevButton = new JButton("\u25B2");
        // The strings name the public @Action methods prevOccurrence and nextOccurrence further
        // down.
        prevButton.addActionListener(new ActionDelegate(this, "prevOccurrence"));
        nextButton = new JButton("\u25BC");
        nextButton.addActionListener(new ActionDelegate(this, "nextOccurrence"));
        occurrenceLabel = new JLabel("----", SwingConstants.CENTER);
        occurrenceLabel.setFont(occurrenceLabel.getFont().deriveFont(11f));

        JPanel buttonPanel = new JPanel(new BorderLayout(5, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 10));
        buttonPanel.add(prevButton, BorderLayout.WEST);
        buttonPanel.add(occurrenceLabel, BorderLayout.CENTER);
        buttonPanel.add(nextButton, BorderLayout.EAST);

        JPanel container = new JPanel(new BorderLayout());
        container.add(buttonPanel, BorderLayout.SOUTH);
        SwingUtils.setOpaque(container, false);

        return container;
    }

    private void addListeners(){
        addMouseListener(new MouseAdapter(){
            public void mouseReleased(MouseEvent e){
                // A set link takes precedence, and any release opens it. Without a link, only a
                // double click opens the whole page.
                if(clickLink != null){
                    SwingUtils.openBrowser(clickLink.toString());
                } else if(e.getClickCount() == 2){
                    showEntirePage();
                }
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g){
        super.paintComponent(g);

        Graphics2D g2 = Utils2D.createGraphics(g, true, false);
        Preferences prefs = Preferences.getInstance();

        // selected is tested first because after setDisplayed(null, null) the catalog is null, so
        // it is only queried once something is selected.
        if(selected == null || catalog.getMarker(selected) == null){
            if(clickLink != null){
                g2.setColor(LINK_COLOR);
                // The underline takes its width from the metrics of the font that draws the text.
                // It is centered under the text and placed 2 px below the vertical middle.
                int textWidth = g2.getFontMetrics().stringWidth(prefs.getString("gui.preview.openValidator"));
                Utils2D.drawStringCentered(g2, prefs.getString("gui.preview.openValidator"),
                        getWidth() / 2, getHeight() / 2);
                g2.fillRect(getWidth() / 2 - textWidth / 2, getHeight() / 2 + 2, textWidth, 1);
            } else {
                g2.setColor(DISABLED_TEXT_COLOR);
                Utils2D.drawStringCentered(g2, prefs.getString("gui.preview.noPreview"),
                        getWidth() / 2, getHeight() / 2);
            }
        } else {
            paintLineNumbers(g2);
            paintLines(g2);
        }
    }

    private void paintLineNumbers(Graphics2D g2){
        g2.setColor(LINE_NUMBER_BACKGROUND);
        g2.fillRect(0, 0, LINE_NUMBER_WIDTH, getHeight());
        g2.setColor(LINE_NUMBER_BORDER);
        g2.drawLine(LINE_NUMBER_WIDTH, 0, LINE_NUMBER_WIDTH, getHeight());
        g2.setFont(lineNumberFont);
        g2.setColor(TEXT_COLOR);

        // Each entry pairs a source line number (fst) with that line's text (snd), in display
        // order.
        Relation<Integer, String> lines = catalog.getCodeSnippet(selected);

        for(int i = 0; i < lines.size(); i++){
            String lineNumber = Integer.toString(lines.get(i).fst());
            // The number is right-aligned 10 px inside the gutter edge, one pixel above the
            // baseline of its code row.
            Utils2D.drawStringRight(g2, lineNumber, LINE_NUMBER_WIDTH - 10, getLineY(i) - 1);
        }
    }

    private void paintLines(Graphics2D g2){
        Relation<Integer, String> lines = catalog.getCodeSnippet(selected);
        if(lines.isEmpty()){
            return;
        }
        Range marker = catalog.getMarker(selected);

        // lineDiff is minus the first shown line number, which turns the marker's source lines
        // into row offsets. Full-page occurrences get no box. The font is set first because the
        // box width comes from codeFont metrics.
        if(!selected.isFullPage() && marker != null){
            g2.setFont(codeFont);
            paintMarker(g2, marker, -lines.get(0).fst(), lines.rangeList());
        }

        // The text is drawn after the marker so that it lies on top of the filled box.
        g2.setFont(codeFont);
        g2.setColor(TEXT_COLOR);

        for(int i = 0; i < lines.size(); i++){
            // Tabs become four spaces here and in getLineWidth, so the measured box width matches
            // the drawn text.
            String line = lines.get(i).snd().replaceAll("\\t", "    ");
            g2.drawString(line, 50, getLineY(i));
        }
    }

    private void paintMarker(Graphics2D g2, Range marker, int lineDiff, List<String> lines){
        int startIndex = marker.getStart() + lineDiff - 1;
        int startY = getLineY(startIndex) + 5;
        int endIndex = marker.getEnd() + lineDiff + 1;
        int endY = getLineY(endIndex) - startY - (LINE_HEIGHT - 5);

        // In that example the sublist runs from index 2 to 3, so only the marked row sets the
        // width.
        int widestLine = getWidestLine(g2, getMarkedLines(lines, startIndex + 1, endIndex));

        // The spring extent grows the box equally on all four sides. At rest the box starts at x
        // 45 and leaves 5 px on either side of text drawn at x 50. The width is capped so the
        // right edge stays 2 px inside the panel.
        int extent = Math.round(springEffect.getValue());
        int realX = LINE_NUMBER_WIDTH + 5 - extent;
        int realWidth = Math.min(widestLine + 10 + 2 * extent, getWidth() - realX - 2);
        int realHeight = endY + 2 * extent;
        int realY = startY - extent;

        g2.setColor(PROBLEM_BACKGROUND);
        g2.fillRoundRect(realX, realY, realWidth, realHeight, 10, 10);
        g2.setColor(PROBLEM_BORDER);
        g2.drawRoundRect(realX, realY, realWidth, realHeight, 10, 10);
    }

    private int getLineY(int lineIndex){
        return (lineIndex + 1) * LINE_HEIGHT;
    }

    private List<String> getMarkedLines(List<String> lines, int startIndex, int endIndex){
        // If the range reaches outside the snippet, which includes a marker ending on the last
        // shown row (endIndex equal to the size), the widest of all rows is used.
        if(startIndex < 0 || startIndex >= lines.size() || endIndex >= lines.size()){
            return lines;
        }
        return lines.subList(startIndex, endIndex);
    }

    private int getWidestLine(Graphics2D g2, List<String> lines){
        int widest = 0;

        for(String line : lines){
            widest = Math.max(getLineWidth(g2, line), widest);
        }

        return widest;
    }

    private int getLineWidth(Graphics2D g2, String line){
        String formattedLine = line.replaceAll("\\t", "    ");
        return g2.getFontMetrics().stringWidth(formattedLine);
    }

    public void onFrame(float deltaTime){
        // The timeline is advanced and the panel repainted only while the spring is still running,
        // so idle frames cost nothing.
        if(!springEffect.isCompleted()){
            springEffect.movePlayhead(deltaTime);
            repaint();
        }
    }

    private void showEntirePage(){
        if(selected != null){
            // The response stored in the catalog for the occurrence's page is looked up by its
            // Href.
            Href url = selected.getPage();
            ResponseDownload.showResponse(url, catalog.getPageResponse(url));
        }
    }

    public void setDisplayed(CodeSnippetCatalog catalog, List<Occurrence> displayed){
        // The check is by identity: passing the same list again keeps the current selection, while
        // null always resets it. The catalog is replaced only together with a new list.
        if(displayed == null || this.displayed != displayed){
            this.catalog = catalog;
            this.displayed = (displayed != null ? displayed : Collections.<Occurrence>emptyList());

            setSelected(0);
        }
    }

    private void setSelected(int index){
        // An out-of-range index, such as 0 on an empty list or -1, leaves nothing selected.
        selected = (index >= 0 && index < displayed.size() ? displayed.get(index) : null);

        refreshDisplayedSnippet(index);
    }

    private void refreshDisplayedSnippet(int index){
        // Disabling the buttons at either end keeps prev/next from stepping outside the list.
        prevButton.setEnabled(index > 0);
        // The controls appear only when there are at least two occurrences and at least one of
        // them has a non-empty snippet.
        prevButton.setVisible(hasContent() && displayed.size() >= 2);
        nextButton.setEnabled(index < displayed.size() - 1);
        nextButton.setVisible(hasContent() && displayed.size() >= 2);
        occurrenceLabel.setVisible(hasContent() && displayed.size() >= 2);
        occurrenceLabel.setText((getSelectedIndex() + 1) + "/" + displayed.size());
        // The spring restarts for every new selection.
        springEffect.reset();
        repaint();
        // When this panel is the view inside a JScrollPane, it is set as that scroll pane's
        // viewport view again.
        if(getParent() != null && getParent().getParent() instanceof JScrollPane){
            ((JScrollPane) getParent().getParent()).setViewportView(this);
        }
    }

    private int getSelectedIndex(){
        if(displayed == null || selected == null){
            return 0;
        }
        for(int i = 0; i < displayed.size(); i++){
            // Matching is by identity. When nothing is selected or no match is found, the index
            // counts as 0.
            if(displayed.get(i) == selected){
                return i;
            }
        }
        return 0;
    }

    private boolean hasContent(){
        for(Occurrence occurrence : displayed){
            // This needs a non-null catalog whenever displayed is non-empty.
            if(catalog.getCodeSnippet(occurrence).size() >= 1){
                return true;
            }
        }
        return false;
    }

    @Action
    public void prevOccurrence(){
        setSelected(getSelectedIndex() - 1);
    }

    @Action
    public void nextOccurrence(){
        setSelected(getSelectedIndex() + 1);
    }

    public void setClickLink(Href clickLink){
        // The repaint is needed because the no-marker view depends on whether a link is set.
        this.clickLink = clickLink;
        repaint();
    }
}
