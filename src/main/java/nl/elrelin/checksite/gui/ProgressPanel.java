/*
 * Draws an overlay over another component while a site check runs. The overlay shows a blurred
 * snapshot of that component under a fading white wash, a spinning loader, a scrolling list of
 * page paths with check marks, and a stop button that cancels the active runner. A frame loop
 * calls onFrame, which advances the fade, the top-message and verdict timelines, scrolls the page
 * labels and repaints. paintComponent then draws whatever the current state calls for. Callers use
 * startAnimation, showProgress for each page, stopAnimation, and showVerdict or showTopMessage.
 * The state field, topMessageText and shownVerdict together decide whether the panel stays
 * visible.
 */
package nl.elrelin.checksite.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Runner;
import nl.elrelin.checksite.runner.Verdict;
import nl.elrelin.util.Relation;
import nl.elrelin.util.Tuple;
import nl.elrelin.util.animation.Animatable;
import nl.elrelin.util.animation.Interpolation;
import nl.elrelin.util.animation.KeyFrame;
import nl.elrelin.util.animation.Timeline;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.AnimatedColor;
import nl.elrelin.util.swing.CircularLoader;
import nl.elrelin.util.swing.SwingAnimator;
import nl.elrelin.util.swing.SwingUtils;
import nl.elrelin.util.swing.Utils2D;

/**
 * Displays various messages on top of the content panel.
 * This may include overlaying the site's content with a translucent white background,
 * show the progress of a running check, or show the summary of the final verdict
 * for this site.
 */
@SuppressWarnings("serial")
public class ProgressPanel extends JPanel implements Animatable {

    /**
     * The component whose rendering is blurred into the background. Its parent's y offset decides
     * where the snapshot is drawn.
     */
    private JComponent behind;
    /**
     * While registered, these no-op listeners make the panel a target for input events, so mouse
     * events over the overlay do not reach the components beneath it.
     */
    private KeyAdapter keyCapturer;
    private MouseAdapter mouseCapturer;
    
    private SwingAnimator animationLoop;
    private ShowState state;
    /**
     * The cached, already blurred image of behind. It is rebuilt only when null or when behind's
     * size has drifted by more than 100 pixels.
     */
    private BufferedImage snapshot;
    private BufferedImageOp snapshotBlurOp;
    private AnimatedColor fade;
    
    private JButton stopButton;
    
    private String topMessageText;
    private Timeline topMessageTimeline;
    
    private Verdict shownVerdict;
    private Timeline verdictTimeline;
    
    private Image[] circleFrames;
    /**
     * This counter advances on every paint, not every frame. Each loader image therefore stays on
     * screen for two paints.
     */
    private int nextCircleFrame;
    
    private Href baseURL;
    /**
     * Page-to-label pairs kept in insertion order. Each new label is stacked 30 pixels below the
     * last one, and the last one drives the scrolling.
     */
    private Relation<Href, PageProgressLabel> pageProgressLabels;
    
    private Font titleFont;
    private Font pageFont;
    
    private static final int FRAMERATE = 20;
    private static final Color FADE_FROM = new Color(255, 255, 255, 0);
    private static final Color FADE_TO = new Color(255, 255, 255, 85);
    private static final int BLUR = 4;
    private static final Color TOP_MESSAGE_BACKGROUND = new Color(255, 255, 185);
    private static final Color LOADER_COLOR = new Color(0, 0, 0);
    private static final BasicStroke LOADER_STROKE = new BasicStroke(7, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_MITER);
    private static final Color TEXT_COLOR = new Color(50, 50, 50);
    /**
     * The y coordinate the newest page label scrolls up to, and where the first label of a run
     * starts.
     */
    private static final int PAGE_PROGRESS_LABEL_PIVOT_Y = 220;
    
    /**
     * HIDDEN means no progress overlay, but the panel can still be visible for a top message or
     * verdict. STARTING is the running-check state.
     */
    private static enum ShowState {
        HIDDEN,
        STARTING,
        STOPPING;
    }
    
    public ProgressPanel(JComponent behind) {
        super(new BorderLayout());
        
        setOpaque(false);
        
        this.behind = behind;
        this.keyCapturer = new KeyAdapter() {};
        this.mouseCapturer = new MouseAdapter() {};
        
        state = ShowState.HIDDEN;
        snapshot = null;
        snapshotBlurOp = Utils2D.createGaussianBlurFilter(BLUR);
        // The white wash goes from fully transparent to alpha 85. It advances only while the state
        // is STARTING.
        fade = new AnimatedColor(FADE_FROM, FADE_TO, 1000);
        pageProgressLabels = Relation.of();
        titleFont = getFont().deriveFont(Font.BOLD, 18);
        pageFont = getFont().deriveFont(Font.BOLD, 14);
        
        createButtonPanel();
        // The loop runs for the whole life of the panel. onFrame returns early whenever there is
        // nothing to show.
        startAnimationLoop();
    }
    
    private void createButtonPanel() {
        Preferences prefs = Preferences.getInstance();
        
        stopButton = new JButton(prefs.getString("gui.stopCheckingButton"));
        stopButton.addActionListener(new ActionDelegate(this, "stopChecking"));
        SwingUtils.setPreferredWidth(stopButton, 100);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        // The 150-pixel bottom border lifts the stop button clear of the verdict banner, which
        // occupies the last 65 pixels.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 150, 0));
        buttonPanel.add(stopButton);
        
        add(buttonPanel, BorderLayout.SOUTH);
    }
    
    private void startAnimationLoop() {
        // Values are y offsets for the 70-pixel message bar. It stays off screen at -200 for the
        // first unit, slides to 0 by 2.5, holds until 6.5 and slides back by 8.0. Completion then
        // triggers hideTopMessage.
        topMessageTimeline = new Timeline(Interpolation.EASE, false);
        topMessageTimeline.addKeyFrame(new KeyFrame(0.0f, -200));
        topMessageTimeline.addKeyFrame(new KeyFrame(1.0f, -200));
        topMessageTimeline.addKeyFrame(new KeyFrame(2.5f, 0));
        topMessageTimeline.addKeyFrame(new KeyFrame(6.5f, 0));
        topMessageTimeline.addKeyFrame(new KeyFrame(8.0f, -200));
        
        // Values are the banner's alpha. It fades in over the first 0.5, holds until 8.0 and fades
        // out by 8.5, after which hideVerdict clears it.
        verdictTimeline = new Timeline(Interpolation.EASE, false);
        verdictTimeline.addKeyFrame(new KeyFrame(0.0f, 0.0f));
        verdictTimeline.addKeyFrame(new KeyFrame(0.5f, 1.0f));
        verdictTimeline.addKeyFrame(new KeyFrame(8.0f, 1.0f));
        verdictTimeline.addKeyFrame(new KeyFrame(8.5f, 0.0f));
        
        circleFrames = CircularLoader.createAnimation(100, LOADER_COLOR, LOADER_STROKE);
        nextCircleFrame = 0;
        
        animationLoop = new SwingAnimator(FRAMERATE);
        animationLoop.animate(this);
        animationLoop.start();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        Graphics2D g2 = Utils2D.createGraphics(g, true, false);
        
        if(state != ShowState.HIDDEN) {
            paintBackground(g2);
            paintProgressIndicator(g2);
            paintPageProgressLabels(g2);
        }
        // Button visibility is synced on each paint rather than when the state changes.
        stopButton.setVisible(state != ShowState.HIDDEN);
        
        // A verdict takes precedence; while one is shown, the top message text is kept but not
        // drawn.
        if(shownVerdict != null) {
            paintShownVerdict(g2);
        } else if(topMessageText != null) {
            paintTopMessage(g2);
        }
    }
    
    private void paintBackground(Graphics2D g2) {
        if(snapshot == null || hasSnapshotSizeChanged()) {
            snapshot = Utils2D.createImage(behind.getWidth(), behind.getHeight(), false);
            Graphics2D snapshotG2 = snapshot.createGraphics();
            // Filling with the panel background first gives non-opaque parts of behind a solid
            // base before blurring.
            snapshotG2.setColor(getBackground());
            snapshotG2.fillRect(0, 0, snapshot.getWidth(), snapshot.getHeight());
            behind.paint(snapshotG2);
            snapshotG2.dispose();
            
            // With a null destination, the blur op allocates a fresh image, which replaces the
            // unblurred one.
            snapshot = snapshotBlurOp.filter(snapshot, null);
        }
        
        // The snapshot is placed at the parent's y offset. If the gap above it is at least 10
        // pixels, that gap is filled by stretching the snapshot's top two rows upward.
        int contentPanelY = behind.getParent().getY();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.drawImage(snapshot, 0, contentPanelY, null);
        if(contentPanelY >= 10) {
            g2.drawImage(snapshot, 0, 0, getWidth(), contentPanelY, 0, 0, snapshot.getWidth(), 2, null);
        }
        g2.setColor(fade);
        g2.fillRect(0, 0, getWidth(), getHeight());
    }
    
    private void paintTopMessage(Graphics2D g2) {
        // The bar is 70 pixels high, so at the timeline's resting value of -200 it is entirely
        // above the panel.
        int y = Math.round(topMessageTimeline.getValue());
        int height = 70;
        
        g2.setFont(getFont());
        g2.setColor(TOP_MESSAGE_BACKGROUND);
        g2.fillRect(0, y, getWidth(), height);
        g2.setColor(Color.BLACK);
        g2.drawLine(0, y + height, getWidth(), y + height);
        Utils2D.drawMultiLineString(g2, topMessageText, 20, y + 20, getWidth() - 40);
    }
    
    private void paintShownVerdict(Graphics2D g2) {
        Font verdictFont = g2.getFont().deriveFont(14.0f);
        Font verdictTitleFont = verdictFont.deriveFont(Font.BOLD);
        Font checkFont = verdictFont.deriveFont(Font.BOLD, 40.0f);
        
        Composite originalComposite = g2.getComposite();
        // Everything drawn until the composite is restored is scaled by the verdict timeline's
        // alpha, from 0 to 1.
        g2.setComposite(AlphaComposite.SrcOver.derive(verdictTimeline.getValue()));
        
        g2.setColor(View.VERDICT_COLORS.get(shownVerdict));
        g2.fillRoundRect(15, getHeight() - 65, getWidth() - 30, 50, 10, 10);
        
        g2.setColor(Color.WHITE);
        g2.setFont(verdictTitleFont);
        g2.drawString(baseURL.toString(), 25, getHeight() - 45);
        g2.setFont(verdictFont);
        g2.drawString(Preferences.getInstance().getString("gui.shownVerdict",
                Preferences.getInstance().getString(shownVerdict)), 25, getHeight() - 25);
        // This relies on enum declaration order: every verdict declared up to and including
        // SOME_ISSUES earns a check mark.
        if(shownVerdict.ordinal() <= Verdict.SOME_ISSUES.ordinal()) {
            g2.setFont(checkFont);
            Utils2D.drawStringRight(g2, "\u2713", getWidth() - 35, getHeight() - 25);
        }
        
        g2.setComposite(originalComposite);
    }
    
    private void paintProgressIndicator(Graphics2D g2) {
        int x = 200;
        int y = 165;
        String label = Preferences.getInstance().getString("gui.checking");
        
        nextCircleFrame++;
        // For example, a counter of 7 gives frame index 3 modulo the number of loader images.
        int frameIndex = (nextCircleFrame / 2) % circleFrames.length;
        
        g2.drawImage(circleFrames[frameIndex], x, y, null);
        
        g2.setColor(TEXT_COLOR);
        g2.setFont(titleFont);
        Utils2D.drawStringCentered(g2, label, x + (circleFrames[0].getWidth(null) / 2), y + 150);
    }
    
    private void paintPageProgressLabels(Graphics2D g2) {
        int x = 400;
        // Labels get the width left after a 400-pixel left margin and a 200-pixel right margin.
        // Below 20 pixels, shortenLabel blanks them.
        int maxWidth = getWidth() - x - 200;
        
        g2.setFont(pageFont);
        g2.setColor(TEXT_COLOR);
        
        for(int i = 0; i < pageProgressLabels.size(); i++) {
            PageProgressLabel pageProgressLabel = pageProgressLabels.get(i).getRight();
            
            // Labels are drawn only between the top edge and 190 pixels above the bottom, which
            // keeps them off the stop button and banner.
            if(pageProgressLabel.y > 0 && pageProgressLabel.y < getHeight() - 190) {
                g2.drawString(shortenLabel(g2.getFontMetrics(), pageProgressLabel.label, maxWidth),
                        x, pageProgressLabel.y);
                if(pageProgressLabel.checked) {
                    g2.drawString("\u2713", x - 30, pageProgressLabel.y);
                }
            }
        }
    }
    
    /**
     * Characters are dropped from the end until the text fits, then "..." is appended without
     * being measured. Because boxWidth is at least 20 here and an empty string measures 0, the
     * loop stops before the label becomes empty.
     */
    private String shortenLabel(FontMetrics fontMetrics, String label, int boxWidth) {
        if(boxWidth < 20) {
            return "";
        }
        
        boolean shortened = false;
        while(fontMetrics.stringWidth(label) > boxWidth) {
            label = label.substring(0, label.length() - 1);
            shortened = true;
        }
        return shortened ? label + "..." : label;
    }
    
    private boolean hasSnapshotSizeChanged() {
        // The 100-pixel tolerance avoids re-rendering and re-blurring behind on small resizes.
        return Math.abs(snapshot.getWidth() - behind.getWidth()) > 100 ||
                Math.abs(snapshot.getHeight() - behind.getHeight()) > 100;
    }
    
    public void startAnimation() {
        state = ShowState.STARTING;
        setVisible(true);
        
        fade.reset();
        pageProgressLabels.clear();
        // Clearing the snapshot forces a fresh capture of behind on the next paint, since its
        // content may have changed since the last check.
        snapshot = null;
        stopButton.setEnabled(true);
        
        setCaptureInputEvents(true);
    }
    
    public void stopAnimation() {
        // The overlay itself is removed on the next frame by onFrame, not here.
        state = ShowState.STOPPING;
        setCaptureInputEvents(false);
    }
    
    private void setCaptureInputEvents(boolean capture) {
        if(capture) {
            addKeyListener(keyCapturer);
            addMouseListener(mouseCapturer);
            addMouseMotionListener(mouseCapturer);
            addMouseWheelListener(mouseCapturer);
        } else {
            removeKeyListener(keyCapturer);
            removeMouseListener(mouseCapturer);
            removeMouseMotionListener(mouseCapturer);
            removeMouseWheelListener(mouseCapturer);
        }
    }

    /**
     * Frames are ignored entirely when nothing is showing. STOPPING lasts exactly one frame: the
     * progress overlay ends on the next frame after stopAnimation, and the panel is hidden then
     * unless a verdict or top message is shown.
     */
    public void onFrame(float deltaTime) {
        if(isInvisible()) {
            return;
        }
        
        if(state == ShowState.STARTING) {
            fade.onFrame(deltaTime);
        } else if(state == ShowState.STOPPING) {
            state = ShowState.HIDDEN;
            setVisible(shownVerdict != null || topMessageText != null);
        }
        
        updateAnimations(deltaTime);
        // This guard is required because the scroll update reads the last label.
        if(!pageProgressLabels.isEmpty()) {
            updatePageProgressLabelAnimations();
        }
        repaint();
    }
    
    private boolean isInvisible() {
        return state == ShowState.HIDDEN && topMessageText == null && shownVerdict == null;
    }
    
    private void updateAnimations(float dt) {
        if(topMessageText != null) {
            topMessageTimeline.movePlayhead(dt);
            if(topMessageTimeline.isCompleted()) {
                hideTopMessage();
            }
        }
        
        if(shownVerdict != null) {
            verdictTimeline.movePlayhead(dt);
            if(verdictTimeline.isCompleted()) {
                hideVerdict();
            }
        }
    }
    
    private void updatePageProgressLabelAnimations() {
        // The signed distance of the newest label below the pivot. All labels scroll up together,
        // 3 pixels per frame or 5 beyond 60 pixels, until the newest reaches the pivot. For
        // example, a distance of 30 takes 10 frames at speed 3, while a distance of 2 overshoots
        // to 1 above the pivot.
        int distance = pageProgressLabels.get(pageProgressLabels.size() - 1).getRight().y -
                PAGE_PROGRESS_LABEL_PIVOT_Y;
        if(distance > 0) {
            int speed = 3;
            if(distance > 60) {
                speed = 5;  // move faster when far from the pivot
            }
            
            for(PageProgressLabel pageProgressLabel : pageProgressLabels.rangeList()) {
                pageProgressLabel.y -= speed;
            }
        }
    }

    /**
     * A page already listed has only its checked flag updated. A new page gets a label holding its
     * address relative to base, placed 30 pixels below the last label.
     */
    public void showProgress(Href base, Href pageInProgress, boolean isChecked) {
        baseURL = base;
        PageProgressLabel label = findPageProgressLabel(pageInProgress);
        
        if(label != null) {
            label.checked = isChecked;
        } else {
            label = new PageProgressLabel(pageInProgress.toRelative(baseURL),
                    getNextPageProgressLabelY());
            label.checked = isChecked;
            pageProgressLabels.add(pageInProgress, label);
        }
    }
    
    /**
     * This is a linear scan comparing addresses with equals, so its cost grows with the number of
     * pages shown.
     */
    private PageProgressLabel findPageProgressLabel(Href page) {
        for(Tuple<Href, PageProgressLabel> entry : pageProgressLabels) {
            if(entry.getLeft().equals(page)) {
                return entry.getRight();
            }
        }
        return null;
    }
    
    private int getNextPageProgressLabelY() {
        if(pageProgressLabels.isEmpty()) {
            return PAGE_PROGRESS_LABEL_PIVOT_Y;
        } else {
            // New labels start below the last one, so they enter from underneath and scroll up
            // into view.
            return pageProgressLabels.get(pageProgressLabels.size() - 1).getRight().y + 30;
        }
    }
    
    /**
     * The stop button reaches this method through ActionDelegate by the name "stopChecking". Any
     * rename must be matched in createButtonPanel.
     */
    @Action
    public void stopChecking() {
        // The button stays disabled until the next startAnimation re-enables it.
        stopButton.setEnabled(false);
        
        if(baseURL != null) {
            // Nothing is cancelled when no runner is active for the base address.
            Runner runner = BackgroundWorker.getActiveRunner(baseURL);
            if(runner != null) {
                runner.cancel();
            }
        }
    }
    
    public void showTopMessage(String message) {
        this.topMessageText = message;
        // Calling this while a message is showing replaces its text and restarts the slide-in from
        // the beginning.
        topMessageTimeline.reset();
        setVisible(true);
    }
    
    private void hideTopMessage() {
        topMessageText = null;
        // The panel stays visible while a verdict or the progress overlay still needs it.
        if(shownVerdict == null && state == ShowState.HIDDEN) {
            setVisible(false);
        }
    }
    
    public void showVerdict(Href baseURL, Verdict shownVerdict) {
        this.baseURL = baseURL;
        this.shownVerdict = shownVerdict;
        verdictTimeline.reset();
        setVisible(true);
    }
    
    private void hideVerdict() {
        shownVerdict = null;
        // The panel is hidden only when neither a top message nor the progress overlay still needs it.
        if(topMessageText == null && state == ShowState.HIDDEN) {
            setVisible(false);
        }
    }
    
    /**
     * Mutable per-page display state. showProgress updates checked, and the scroll update
     * decreases y every frame until the newest label reaches the pivot.
     */
    private static class PageProgressLabel {
        private String label;
        private boolean checked;
        private int y;
        
        public PageProgressLabel(String label, int startY) {
            this.label = label;
            this.checked = false;
            this.y = startY;
        }
    }
}
