/*
 * Shows a site report as two trees in one card panel, one grouping pages under each problem and
 * one grouping problems under each page. Radio buttons switch the visible card and store the
 * choice in Preferences.groupTreeByPage. display gives both trees new models and fills them from
 * the same report, so switching the grouping needs no rebuild. Each node is a TreeNode carrying an
 * optional page and check, and a mouse release passes the selected node's pair to the
 * SelectionListeners, but only for nodes that carry both.
 */
package nl.elrelin.checksite.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.PageReport;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.Utils2D;

/**
 * View which displays the report as a browsable tree.
 */
public class TreeView implements View {

    private JPanel containerPanel;
    private JPanel treePanel;
    private JTree byProblemTree;
    private JTree byPageTree;
    /**
     * Listeners are notified in insertion order; addSelectionListener keeps each listener only
     * once.
     */
    private List<SelectionListener> listeners;

    public TreeView() {
        this.listeners = new ArrayList<SelectionListener>();

        byProblemTree = createTree();
        byPageTree = createTree();

        // Card names here must match the strings used in groupByProblem and groupByPage.
        treePanel = new JPanel(new CardLayout());
        treePanel.add(new JScrollPane(byProblemTree), "byProblem");
        treePanel.add(new JScrollPane(byPageTree), "byPage");

        containerPanel = new JPanel(new BorderLayout(0, 5));
        containerPanel.add(treePanel, BorderLayout.CENTER);
        containerPanel.add(createGroupingPanel(), BorderLayout.SOUTH);

        // Applies the stored grouping so the shown card agrees with the radio buttons, which
        // createGroupingPanel preselects from the same preference.
        if (Preferences.getInstance().groupTreeByPage) {
            groupByPage();
        } else {
            groupByProblem();
        }
    }

    private JTree createTree() {
        final JTree tree = new JTree(createTreeModel());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // A single click expands or collapses a node.
        tree.setToggleClickCount(1);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(createTreeCellRenderer(tree));
        // Listeners hear of selections through mouse release, so clicking the same node again
        // notifies them again.
        tree.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                onSelectionChange(tree);
            }
        });
        return tree;
    }
    
    private DefaultTreeModel createTreeModel() {
        // The hidden root carries no label, page or check, so it can never pass isValidSelection.
        TreeNode rootNode = new TreeNode(null, null, null);
        return new DefaultTreeModel(rootNode);
    }

    private DefaultTreeCellRenderer createTreeCellRenderer(JTree tree) {
        // Reuses the tree's own default renderer, which this cast requires to be a
        // DefaultTreeCellRenderer. Icons are cleared so the node text stands alone, with
        // TreeNode.toString supplying the colored labels.
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        renderer.setLeafIcon(null);
        return renderer;
    }
    
    private JPanel createGroupingPanel() {
        Preferences prefs = Preferences.getInstance();
        JLabel label = new JLabel(prefs.getString("gui.treeView.groupBy"));
        JRadioButton groupByProblem = new JRadioButton(prefs.getString("gui.treeView.byProblem"));
        groupByProblem.setSelected(!prefs.groupTreeByPage);
        // Each button is bound by method name through ActionDelegate, and the ButtonGroup keeps
        // only one of the two selected.
        groupByProblem.addActionListener(new ActionDelegate(this, "groupByProblem"));
        JRadioButton groupByPage = new JRadioButton(prefs.getString("gui.treeView.byPage"));
        groupByPage.setSelected(prefs.groupTreeByPage);
        groupByPage.addActionListener(new ActionDelegate(this, "groupByPage"));
        ButtonGroup treeGrouping = new ButtonGroup();
        treeGrouping.add(groupByProblem);
        treeGrouping.add(groupByPage);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        panel.add(label);
        panel.add(groupByProblem);
        panel.add(groupByPage);
        return panel;
    }

    public void display(Href base, SiteReport report) {
        // Fresh models drop all earlier nodes; with a null report both trees stay empty.
        byProblemTree.setModel(createTreeModel());
        byPageTree.setModel(createTreeModel());
 
        if (report != null) {
            populateProblemTree(report);
            populatePageTree(report);
        }
    }

    private void populateProblemTree(SiteReport siteReport) {
        DefaultTreeModel treeModel = (DefaultTreeModel) byProblemTree.getModel();
        TreeNode rootNode = (TreeNode) treeModel.getRoot();

        for (Check problem : getUniqueCauses(siteReport)) {
            // A top-level problem node has no page, so selecting it notifies nobody; each of its
            // children carries a page and this problem.
            TreeNode problemNode = new TreeNode(problem, null, problem);
            treeModel.insertNodeInto(problemNode, rootNode, rootNode.getChildCount());
            // Making the node visible expands the hidden root, so problem nodes show while each
            // stays collapsed until clicked.
            byProblemTree.makeVisible(new TreePath(problemNode.getPath()));

            for (Href page : getPagesWithProblem(siteReport, problem)) {
                TreeNode pageNode = new TreeNode(page, page, problem);
                treeModel.insertNodeInto(pageNode, problemNode, problemNode.getChildCount());
            }
        }
    }

    private void populatePageTree(SiteReport siteReport) {
        DefaultTreeModel treeModel = (DefaultTreeModel) byPageTree.getModel();
        TreeNode rootNode = (TreeNode) treeModel.getRoot();

        for (Href page : siteReport.getVisitedPages()) {
            // A page node carries neither page nor check, so only its problem children are
            // selectable.
            TreeNode pageNode = new TreeNode(page, null, null);
            treeModel.insertNodeInto(pageNode, rootNode, rootNode.getChildCount());
            byPageTree.makeVisible(new TreePath(pageNode.getPath()));

            // Checks appear in the order getFound returns them; unlike the problem tree, they are
            // not sorted by severity.
            for (Check check : siteReport.getPageReport(page).getFound()) {
                TreeNode problemNode = new TreeNode(check, page, check);
                treeModel.insertNodeInto(problemNode, pageNode, pageNode.getChildCount());
            }
        }
    }

    private Iterable<Check> getUniqueCauses(SiteReport report) {
        // The HashSet merges a check found on several pages into one entry, using Check's equals
        // and hashCode.
        Set<Check> causes = new HashSet<Check>();
        for (PageReport pageReport : report.getPageReports()) {
            causes.addAll(pageReport.getFound());
        }
        List<Check> sorted = new ArrayList<Check>(causes);
        // Orders by Severity declaration order; checks of equal severity keep the set's iteration
        // order, which is not specified.
        Collections.sort(sorted, new Comparator<Check>() {
            public int compare(Check a, Check b) {
                return a.getSeverity().compareTo(b.getSeverity());
            }
        });
        return sorted;
    }

    private Iterable<Href> getPagesWithProblem(SiteReport siteReport, Check problem) {
        // The TreeSet sorts pages by Href's natural ordering and drops pages that compare equal;
        // every page report is scanned once per problem.
        Set<Href> pages = new TreeSet<Href>();
        for (PageReport pageReport : siteReport.getPageReports()) {
            if (pageReport.getFound().contains(problem)) {
                pages.add(pageReport.getPage());
            }
        }
        return pages;
    }

    private void onSelectionChange(JTree source) {
        if (source.getSelectionPath() != null) {
            // The last path component is the selected node; only nodes holding both a page and a
            // check are passed on.
            TreeNode selectedNode = (TreeNode) source.getSelectionPath().getLastPathComponent();
            if (isValidSelection(selectedNode)) {
                for (SelectionListener sl : listeners) {
                    sl.onSelectionChange(selectedNode.page, selectedNode.check);
                }
            }
        }
    }

    private boolean isValidSelection(TreeNode selectedNode) {
        return selectedNode != null && selectedNode.page != null && selectedNode.check != null;
    }

    @Action
    public void groupByProblem() {
        CardLayout treePanelLayout = (CardLayout) treePanel.getLayout();
        treePanelLayout.show(treePanel, "byProblem");
        // Saves the choice, which the TreeView constructor reads to pick its starting card.
        Preferences.getInstance().groupTreeByPage = false;
    }

    @Action
    public void groupByPage() {
        CardLayout treePanelLayout = (CardLayout) treePanel.getLayout();
        treePanelLayout.show(treePanel, "byPage");
        Preferences.getInstance().groupTreeByPage = true;
    }

    public JComponent getComponent() {
        return containerPanel;
    }

    public void addSelectionListener(SelectionListener sl) {
        if (!listeners.contains(sl)) {
            listeners.add(sl);
        }
    }

    public void removeSelectionListener(SelectionListener sl) {
        listeners.remove(sl);
    }

    /**
     * Tree node whose user object is its label (a Check, an Href or null) and which separately
     * carries the page and check forwarded on selection. Nodes missing either one act as group
     * headers.
     */
    private static class TreeNode extends DefaultMutableTreeNode {

        private Href page;
        private Check check;

        public TreeNode(Object label, Href page, Check check) {
            super(label);
            this.page = page;
            this.check = check;
        }

        /**
         * The tree's renderer shows this text. For a Check it is HTML with the severity arrow in
         * the severity color followed by the localized problem text; any other label falls back to
         * its own toString.
         */
        public String toString() {
            if (getUserObject() instanceof Check) {
                Check check = (Check) getUserObject();
                String color = Utils2D.toHexColor(SEVERITY_COLORS.get(check.getSeverity()));
                String arrow = SEVERITY_ARROWS.get(check.getSeverity());
                String label = Preferences.getInstance().getString(check);
                return String.format("<html><font color='%s'>%s</font> %s</html>", color, arrow, label);
            }
            return super.toString();
        }
    }
}
