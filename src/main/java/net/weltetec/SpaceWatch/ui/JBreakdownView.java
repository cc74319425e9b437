package net.weltetec.SpaceWatch.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;

import net.weltetec.SpaceWatch.data.JFileSystemObject;

/**
 * Panel drawing the selected folder as a pie of its children with clickable labels, or as
 * horizontal bars when the folder is the machine itself.
 */
public class JBreakdownView extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final int LABEL_MARGIN = 4;

    private JFileSystemObject m_folderToDisplay   = null;
    private boolean           m_displayingLastOnePercent = false;

    private HashMap<Rectangle, JFileSystemObject> m_labels = new HashMap<Rectangle, JFileSystemObject>();

    //-------------------------------------------

    private class _LabelData implements Comparable<_LabelData> {
        String stringToDisplay;
        Color colourToUse;
        Rectangle bounds;
        int halfWayX;
        int halfWayY;
        JFileSystemObject folder;

        //-----------------

        public _LabelData(String _stringToDisplay, Color _colourToUse,
                Rectangle _bounds, int _halfWayX, int _halfWayY, JFileSystemObject _folder) {
            stringToDisplay = _stringToDisplay;
            colourToUse = _colourToUse;
            bounds = _bounds;
            halfWayX = _halfWayX;
            halfWayY = _halfWayY;
            folder = _folder;
        }

        @Override
        public int compareTo(_LabelData otherData) {
            // Orders labels by vertical centre. Equal centres fall back to the label text, so the
            // order does not change between repaints. Equal centre and equal text compare as
            // equal.
            int keyY = bounds.y + (bounds.height / 2);
            int otherKeyY = otherData.bounds.y + (otherData.bounds.height / 2);
            if (keyY == otherKeyY) {
                return stringToDisplay.compareTo(otherData.stringToDisplay);
            } else {
                return Integer.compare(keyY, otherKeyY);
            }
        }
    } // _LabelData

    //-------------------------------------------

    public JBreakdownView() {
        this.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // Only left clicks navigate.
                if ( e.getButton() == MouseEvent.BUTTON1 ) { // left button click
                    changeFolderToDisplay( e.getPoint() );
                }
                else if ( e.getButton() == MouseEvent.BUTTON3 ) { // right click toggles the last one percent view
                    setDisplayingLastOnePercentFlag( !m_displayingLastOnePercent );
                }
            }
        });
    }

    public JFileSystemObject getFolderToDisplay() {
        return m_folderToDisplay;
    }

    public void setFolderToDisplay(JFileSystemObject folder) {
        m_folderToDisplay = folder;
        // Repainting rebuilds the labels and their click targets.
        repaint();
    }

    public void setDisplayingLastOnePercentFlag(boolean displayLastOnePercent) {
        m_displayingLastOnePercent = displayLastOnePercent;
        repaint();
    }

    /**
     * Expects the labels already sorted top to bottom. The bottom-up pass lifts each label so it
     * stays inside the panel and above the one below it. The top-down pass then pushes labels down
     * so none sticks out of the top or overlaps the one above. The second pass wins, so if the
     * labels need more than the panel height the lowest ones end up past the bottom edge. Example:
     * with panel height 100, a last label at y=90 with height 20 is lifted by 11 to y=79.
     */
    private void spreadLabels(Vector<_LabelData> labelDatas) {

        int numLabels = labelDatas.size();

        Rectangle bounds = getBounds();
        // getBounds is relative to the parent. Shifting to 0,0 gives this panel's own coordinates.
        bounds.translate( -bounds.x, -bounds.y );

        // check from the bottom to the top
        int bottomMustClear = bounds.y + bounds.height - 1;
        for( int labelIndex = (numLabels - 1) ; labelIndex >= 0 ; labelIndex-- ) {
            _LabelData labelData = labelDatas.elementAt( labelIndex );
            int distanceToShift = (labelData.bounds.y + labelData.bounds.height) - bottomMustClear;
            if ( distanceToShift > 0 ) {
                // needs moving up
                labelData.bounds.translate( 0, -distanceToShift );
            }
            // next time, make sure we do not overwrite this label
            bottomMustClear = labelData.bounds.y;
        }

        // check from the top to the bottom
        int topMustClear = bounds.y;
        for( int labelIndex = 0 ; labelIndex < numLabels ; labelIndex++ ) {
            _LabelData labelData = labelDatas.elementAt( labelIndex );
            int distanceToShift = topMustClear - labelData.bounds.y;
            if ( distanceToShift > 0 ) {
                // needs moving down
                labelData.bounds.translate( 0, distanceToShift );
            }
            // next time, make sure we do not overwrite this label
            topMustClear = labelData.bounds.y + labelData.bounds.height;
        }
    }

    private void calculateLabelRects(boolean isRightSide, Color renderColour, JFileSystemObject folder,
    		String labelText, int stringWidth, int lineHeight,
            int leftLabelBoxLeft, int rightLabelBoxRight,
    		int targetX, int targetY,
            Vector<_LabelData> leftLabelRects, Vector<_LabelData> rightLabelRects) {
        int halfLineHeight = lineHeight / 2;
        if ( isRightSide ) {
            // Right-side labels are right-aligned against rightLabelBoxRight, with LABEL_MARGIN
            // padding inside. Labels on both sides are centred on targetY. Example: text width
            // 100, line height 16 and right edge 496 give x=388, width 108, height 24 and y =
            // targetY - 12.
            Rectangle labelRect = new Rectangle(
                    (rightLabelBoxRight - LABEL_MARGIN - stringWidth - LABEL_MARGIN),
            		(targetY - halfLineHeight - LABEL_MARGIN),
                    (LABEL_MARGIN + stringWidth + LABEL_MARGIN),
                    (LABEL_MARGIN + lineHeight + LABEL_MARGIN) );
            rightLabelRects.add( new _LabelData(labelText, renderColour,
            		labelRect,
            		targetX, targetY, folder) );
        }
        else { // left side
            Rectangle labelRect = new Rectangle(
            		    leftLabelBoxLeft, (targetY - halfLineHeight - LABEL_MARGIN),
                        (LABEL_MARGIN + stringWidth + LABEL_MARGIN),
                        (LABEL_MARGIN + lineHeight + LABEL_MARGIN) );
            leftLabelRects.add( new _LabelData(labelText, renderColour,
            		labelRect,
            		targetX, targetY, folder) );
        }
    } // calculateLabelRects

    private void renderLabel(Graphics2D g2d, _LabelData data, boolean checkForFolderBeforeButtonizing, boolean drawConnectingLine, boolean connectFromLeftSide) {

        FontMetrics metrics = g2d.getFontMetrics();
        int baseToTop = metrics.getMaxAscent();

        if ( drawConnectingLine ) {
            g2d.setColor( data.colourToUse );
            // For right-side labels the line starts at the label's left edge, and for left-side
            // labels at its right edge, at mid-height. It ends at the label's anchor on the chart.
            g2d.drawLine( data.bounds.x + (connectFromLeftSide ? 0 : data.bounds.width),
                    data.bounds.y + (data.bounds.height / 2), data.halfWayX, data.halfWayY );
        }

        // Draw some kind of button, if the data folder refers to a real folder or a real drive..
        boolean needsButtonizing = (data.folder != null) && (data.folder.isDirectory || data.folder.isRootDriveOrFolder);
        // The up label is rendered with this flag false, so it is always drawn as a button, even
        // when its folder is null.
        boolean buttonizeAnyway = !checkForFolderBeforeButtonizing;
        boolean buttonize = needsButtonizing || buttonizeAnyway;


        // Blank out the rectangle internals, in case the text is being rendered over a slice after moving during a move
        g2d.setColor( getBackground() );

        // if we are buttonizing, we need to blank the whole rect out, even when we overwite with a 3D box
        if ( buttonize ) {
            g2d.fillRect( data.bounds.x,
                    data.bounds.y,
                    data.bounds.width,
                    data.bounds.height );
        }

        // draw a slight drop shadow
        if ( !buttonize ) {
            g2d.setColor( getBackground() );
            // The shadow is drawn one pixel right and down in the background colour, so text
            // without a button stays readable over coloured slices.
            g2d.drawString( data.stringToDisplay, data.bounds.x + LABEL_MARGIN + 1, data.bounds.y + LABEL_MARGIN + baseToTop + 1 );
        }

        g2d.setColor( data.colourToUse );
        // The text sits LABEL_MARGIN inside the box. Adding the max ascent turns the top of the box
        // into a text baseline.
        g2d.drawString( data.stringToDisplay, data.bounds.x + LABEL_MARGIN, data.bounds.y + LABEL_MARGIN + baseToTop );

        if ( buttonize ) {
            g2d.setColor( Color.GRAY );
            g2d.draw3DRect( data.bounds.x, data.bounds.y,
                    data.bounds.width, data.bounds.height, true );
        }

        // remember a reference to this label button
        m_labels.put( data.bounds, data.folder );

    } // renderLabel

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // get the bounds we will be painting into (offset from 0,0)
        Rectangle bounds = getBounds();
        bounds.translate( -bounds.x, -bounds.y );

        // Everything is painted off-screen first. The same image is drawn onto the panel and also
        // cropped to the circle for the frame icon.
        BufferedImage buffer = new BufferedImage( bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB );

        // clear out the labels when we repaint
        m_labels.clear();

        Vector<_LabelData> leftLabelRects  = new Vector<_LabelData>();
        Vector<_LabelData> rightLabelRects = new Vector<_LabelData>();

        _LabelData upOneLevelData = null;

        Graphics2D g2d = buffer.createGraphics();

        g2d.setColor( getBackground() );
        g2d.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );

        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        if ( m_folderToDisplay == null ) {
            g2d.dispose();
            return;
        }

        double totalOfLastOnePercent = 0.0;
        for( JFileSystemObject childObject : m_folderToDisplay.childObjects ) {
            // A share below 1 percent counts as part of the last one percent. Because the test is
            // negated, NaN is counted there too.
            boolean isLastOnePercent = !(childObject.percentOfWhole >= 1.0);
            if ( isLastOnePercent ) {
                totalOfLastOnePercent += childObject.percentOfWhole;
            }
        }

        // full width circle
        int maxCircleSpace = Math.min( bounds.width, bounds.height );
        // Leaves 5 pixels on each side of the circle within the shorter panel side.
        int circleSpace = (maxCircleSpace - 10);

        // get half space
        int radius = circleSpace / 2;

        // centre of the circle
        int centreX = bounds.x + (bounds.width / 2);
        int centreY = bounds.y + (bounds.height / 2);

        // reserve space for labels (offset from 0,0 rendering origin)
        int rightLabelBoxRight = bounds.x + bounds.width - LABEL_MARGIN;
        int leftLabelBoxLeft = bounds.x + LABEL_MARGIN;

        // prepare to draw strip or label rects
        FontMetrics metrics = g2d.getFontMetrics();
        int lineHeight = metrics.getHeight();

        // Create one that refers to the parent; it is greyed out when this node is the machine
        boolean canGoUpOneLevel = !m_folderToDisplay.isThisMachine;
        Color renderColour = canGoUpOneLevel ? Color.BLACK : Color.GRAY;
        String labelToDisplay = "^ Up One Level ^";
        int stringWidth = metrics.stringWidth( labelToDisplay );
        calculateLabelRects( true /*rightSide*/, renderColour, m_folderToDisplay.parentObject,
        		labelToDisplay, stringWidth, lineHeight,
                leftLabelBoxLeft, rightLabelBoxRight,
                0, /*targetX*/ bounds.y + (lineHeight / 2) /*targetY*/ + LABEL_MARGIN,
                leftLabelRects, rightLabelRects );

        // Position this label centreX aligned and fixed at centreY
        upOneLevelData = rightLabelRects.firstElement();
        rightLabelRects.clear();

        int currentLeft = upOneLevelData.bounds.x;
        // Centres the label on the circle on both axes.
        int desiredLeft = centreX - (upOneLevelData.bounds.width / 2); // half size to align centre
        int shiftInX = desiredLeft - currentLeft;

        int currentTop = upOneLevelData.bounds.y;
        int desiredTop = centreY - (upOneLevelData.bounds.height / 2); // half size to align centre
        int shiftInY = desiredTop - currentTop;

        upOneLevelData.bounds.translate( shiftInX, shiftInY );

        if ( !m_folderToDisplay.childObjects.isEmpty() ) {
            final double FULL_CIRCLE = 360.00;
            final Color[] COLOURS_TO_USE = {
                    Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA,
                    Color.CYAN, Color.ORANGE, Color.PINK, Color.LIGHT_GRAY, new Color(139, 69, 19) };

            int numElements = m_folderToDisplay.childObjects.size();

            // keep track of our last angle
            double lastAngle = 0;

            // colour index within the array defining colours
            int colourIndex = 0;

            // Divides the height among the drives with integer division. Height 300 with 4 drives
            // gives 75, and any remainder is left blank at the bottom.
            int stripeHeight = bounds.height / numElements;

            if ( m_folderToDisplay.isThisMachine ) {
                // draw stripes ribbon

                // On the left is the set of labels for each drive or 1st level folder
                //  labels are pinned to the left edge and connecting line is drawn from the edge of the label

                for( int elementIndex = 0 ; elementIndex < numElements ; elementIndex++ ) {
                    JFileSystemObject childObject = m_folderToDisplay.childObjects.elementAt( elementIndex );

                    Rectangle stripeBounds = new Rectangle( bounds.x, bounds.y + (elementIndex * stripeHeight),
                            bounds.width, stripeHeight );

                    g2d.setColor( COLOURS_TO_USE[ colourIndex ] );
                    // The bar length is the child's share of the full stripe width, so 40 percent
                    // of 500 pixels is 200.
                    g2d.fillRect( stripeBounds.x, stripeBounds.y, (int)(stripeBounds.width * childObject.percentOfWhole / 100.0), stripeBounds.height );

                    g2d.setColor( Color.BLACK );
                    g2d.drawRect( stripeBounds.x, stripeBounds.y, stripeBounds.width, stripeBounds.height );

                    // prepare a label to display
                    boolean isRightSide = false;
                    Color childLabelColour = Color.BLACK;
                    String childLabelToDisplay = childObject.name;
                    final boolean SHOW_PERCENTAGES = true;
                    if ( SHOW_PERCENTAGES ) {
                        // append the percentage
                        int rounded = (int)(childObject.percentOfWhole * 100.0);
                        childLabelToDisplay += (" (" + (rounded / 100.0) + "%)");
                    }
                    stringWidth = metrics.stringWidth( childLabelToDisplay );
                    int halfWayX = 0;
                    int halfWayY = stripeBounds.y + (stripeBounds.height / 2);
                    calculateLabelRects( isRightSide, childLabelColour, childObject,
                    		childLabelToDisplay, stringWidth, lineHeight,
                    		leftLabelBoxLeft, rightLabelBoxRight,
                            halfWayX, halfWayY,
                            leftLabelRects, rightLabelRects );

                    // hop colour
                    colourIndex = ((colourIndex == (COLOURS_TO_USE.length - 1)) ? 0 : (colourIndex + 1) );
                }

                // No up item in this mode at root
                upOneLevelData = null;
            }
            else {

                // Runs one step past the last child. The extra pass draws whatever is left of the
                // 360 degrees as a white, unlabelled slice. In normal mode that remainder is the
                // share of the children under 1 percent, which are skipped.
                for( int elementIndex = 0 ; elementIndex <= numElements ; elementIndex++ ) {

                    boolean displayThisItem = true;

                    double sliceSize = FULL_CIRCLE - lastAngle;
                    Color sliceColour = Color.WHITE;

                    if ( elementIndex < numElements ) {
                        JFileSystemObject childObject = m_folderToDisplay.childObjects.elementAt( elementIndex );
                        double totalToUse = m_displayingLastOnePercent ? totalOfLastOnePercent : 100.00;
                        boolean isLastOnePercent = !(childObject.percentOfWhole >= 1.0);
                        displayThisItem = (m_displayingLastOnePercent == isLastOnePercent);
                        if ( m_folderToDisplay.isThisMachine ) {
                            displayThisItem = true; // always show all
                        }
                        // In last-one-percent mode the small children are scaled to fill the
                        // circle. With small shares 0.2, 0.3 and 0.5 the total is 1.0, so 0.2
                        // becomes 72 degrees. In normal mode 25 percent becomes 90 degrees.
                        sliceSize = (totalToUse > 0) ? (childObject.percentOfWhole * FULL_CIRCLE) / totalToUse : 0;
                        sliceColour = COLOURS_TO_USE[ colourIndex ];
                    }

                    if ( displayThisItem ) {
                        double startAngle = lastAngle;
                        double endAngle = lastAngle + sliceSize;

                        // update last
                        lastAngle = endAngle;

                        // inform Java that it should start at the top, clockwise (like a clock)
                        double halfWayAngle = (startAngle + endAngle) * 0.5;
                        // Java arcs run counter-clockwise from three o'clock. Subtracting from 90
                        // puts zero at twelve o'clock and makes angles increase clockwise. A slice
                        // from 0 to 90 becomes start 90, end 0, extent -90, and a negative extent
                        // is drawn clockwise.
                        startAngle = 90 - startAngle;
                        endAngle = 90 - endAngle;

                        // make sure the filling fits together nicely
                        // need to do this as the two labels will happen per slice
                        int intStartAngle   = (int) startAngle;
                        int intEndAngle     = (int) endAngle;
                        int intHalfWayAngle = (int)(90 - halfWayAngle);
                        startAngle   = intStartAngle;
                        endAngle     = intEndAngle;

                        // assume we are converting a circle in degrees to a ball in pixels
                        g2d.setColor( sliceColour );
                        g2d.fillArc( centreX - (circleSpace / 2), centreY - (circleSpace / 2), circleSpace, circleSpace, intStartAngle, (intEndAngle - intStartAngle) );

                        // draw boundaries
                        g2d.setColor( Color.BLACK );

                        int startX = centreX + (int)(radius * Math.cos(startAngle * Math.PI / 180.0));
                        int startY = centreY - (int)(radius * Math.sin(startAngle * Math.PI / 180.0));

                        g2d.drawLine( centreX, centreY, startX, startY );
                        g2d.drawArc( centreX - (circleSpace / 2), centreY - (circleSpace / 2), circleSpace, circleSpace, intStartAngle, (intEndAngle - intStartAngle) );

                        int endX = centreX + (int)(radius * Math.cos(endAngle * Math.PI / 180.0));
                        int endY = centreY - (int)(radius * Math.sin(endAngle * Math.PI / 180.0));

                        g2d.drawLine( centreX, centreY, endX, endY );

                        // Only do labels for slices
                        if ( elementIndex < numElements ) {
                            JFileSystemObject childObject = m_folderToDisplay.childObjects.elementAt( elementIndex );

                            String childLabelToDisplay = childObject.name;

                            final int MAX_LABEL_HALF_LENGTH = 25;
                            // Names over 50 characters keep their first and last 25 characters
                            // with "..." between, 53 characters in all.
                            if ( childLabelToDisplay.length() > (MAX_LABEL_HALF_LENGTH + MAX_LABEL_HALF_LENGTH) ) {
                                childLabelToDisplay = childLabelToDisplay.substring( 0, MAX_LABEL_HALF_LENGTH ) + "..." + childLabelToDisplay.substring(
                                        childLabelToDisplay.length() - MAX_LABEL_HALF_LENGTH, childLabelToDisplay.length() );
                            }

                            // The label anchor sits 5 pixels inside the rim, at the middle of the
                            // slice.
                            int halfWayX = centreX + (int)((radius - 5) * Math.cos(intHalfWayAngle * Math.PI / 180.0));
                            int halfWayY = centreY - (int)((radius - 5) * Math.sin(intHalfWayAngle * Math.PI / 180.0));

                            stringWidth = metrics.stringWidth( childLabelToDisplay );

                            // The halfway angle is measured clockwise from the top, so 0 to 180
                            // degrees lies on the right half of the circle.
                            boolean isRightSide = (halfWayAngle <= (FULL_CIRCLE / 2));
                            renderColour = (!childObject.isDirectory && !childObject.isRootDriveOrFolder) ? Color.GRAY : Color.BLACK;
                            calculateLabelRects( isRightSide, renderColour, childObject,
                            		childLabelToDisplay, stringWidth, lineHeight,
                                    leftLabelBoxLeft, rightLabelBoxRight,
                                    halfWayX, halfWayY,
                                    leftLabelRects, rightLabelRects );
                        }

                        // hop colour
                        colourIndex = ((colourIndex == (COLOURS_TO_USE.length - 1)) ? 0 : (colourIndex + 1) );

                    } // displayingItem

                } // foreach dir

                // sort the labels from top to bottom by average y
                Collections.sort( leftLabelRects );

                // spread the labels out, so that they do not overlap - try to keep their
                // original positions intact as much as possible
                spreadLabels( leftLabelRects );

                // sort the labels from top to bottom by average y
                Collections.sort( rightLabelRects );

                // spread the labels out, so that they do not overlap - try to keep their
                // original positions intact as much as possible
                spreadLabels( rightLabelRects );

            } // not root

        }
        else {
            g2d.setColor( Color.WHITE );
            g2d.fillOval( centreX - (circleSpace / 2), centreY - (circleSpace / 2), circleSpace, circleSpace  );

            g2d.setColor( Color.BLACK );
            g2d.drawOval( centreX - (circleSpace / 2), centreY - (circleSpace / 2), circleSpace, circleSpace  );
        }

        // render the labels
        for( _LabelData data : leftLabelRects ) {
            renderLabel( g2d, data, true, true, false );
        }

        for( _LabelData data : rightLabelRects ) {
            renderLabel( g2d, data, true, true, true );
        }

        if ( upOneLevelData != null ) {
            renderLabel( g2d, upOneLevelData, false, false, false );
        }

        // render our buffered image onto the actual device
        g.drawImage( buffer, 0, 0, bounds.width, bounds.height, 0, 0, bounds.width, bounds.height, null );
        g2d.dispose();

        BufferedImage iconBuffer = new BufferedImage( 128, 128, BufferedImage.TYPE_INT_RGB );
        Graphics2D iconG2d = iconBuffer.createGraphics();
        // Scales the square around the circle down to 128 by 128.
        iconG2d.drawImage( buffer, 0, 0, 128, 128, centreX - radius, centreY - radius, centreX + radius, centreY + radius, null );
        iconG2d.dispose();

        // set frame's icon from this in-memory bitmap
        JAppFrame.instance().setIconImage( iconBuffer );

    } // paintComponent

    private void changeFolderToDisplay(Point clientOffset) {
        // work out which item was clicked upon and change the folder to display

        JFileSystemObject newFolder = null;
        // HashMap has no defined order. Where label rectangles overlap, the folder taken is
        // whichever matching key is met first.
        for( Rectangle labelRect : m_labels.keySet() ) {
            if ( labelRect.contains( clientOffset ) ) {
                if ( newFolder == null ) {
                    newFolder = m_labels.get( labelRect );
                }
            }
        }

        if ( newFolder != null ) {
            // Plain files, whose labels are grey, are never navigated into. A null entry, such as
            // the up label when parentObject is null, is ignored as well.
            if ( newFolder.isDirectory || newFolder.isRootDriveOrFolder || newFolder.isThisMachine ) {
                JAppFrame.instance().setFolderToDisplay( newFolder );
                repaint();
            }
        }
    }

} // JBreakdownView
