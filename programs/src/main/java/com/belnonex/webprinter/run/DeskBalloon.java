/*
 * Shows a small borderless, transparent, always-on-top window holding a print icon near the upper
 * right of the screen, with a right-click menu whose exit item ends the program. A toolkit-wide
 * mouse listener, filtered to the icon label and the frame, tracks whether the button is held and
 * prints press and drag events to standard output; drags are only reported and the window is not
 * moved.
 */
package com.belnonex.webprinter.run;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DeskBalloon {
    
    public static void main(String[] args) throws IOException {
        
        final JFrame frame = new JFrame();
        // This must come before the transparent background below, because AWT rejects a background
        // with alpha below 255 on a decorated frame.
        frame.setUndecorated(true);
        frame.setBackground(new Color(0, 0, 0, 0));
        frame.setSize(100, 100);
        
        // The resource name is resolved relative to this class's package.
        InputStream is = new BufferedInputStream(DeskBalloon.class.getResourceAsStream("icon-print.png"));
        Image image = ImageIO.read(is);
        is.close();
        
        Icon icon = new ImageIcon(image);
        final JLabel label = new JLabel(icon);
        frame.getContentPane().add(label);
        
        frame.setType(Window.Type.UTILITY);
        
        Dimension dm =  Toolkit.getDefaultToolkit().getScreenSize();
        // Because it is registered on the toolkit, the listener receives mouse and motion events
        // for every component in the program, which is why it checks the event source first.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            
            // A press sets this and a release clears it, so drag output appears only between the
            // two.
            private boolean mouseDown = false;
            
            @Override
            public void eventDispatched(AWTEvent evt) {
                
                if (evt.getSource() != label && evt.getSource() != frame) {
                    return;
                }
                if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
                    System.out.println("down");
                    mouseDown = true;
                }
                else if (evt.getID() == MouseEvent.MOUSE_DRAGGED) {
                    System.out.println("move");
                    if (!mouseDown) {
                        return;
                    }
                    MouseEvent me = (MouseEvent)evt;
                    System.out.println(me);
                }
                else if (evt.getID() == MouseEvent.MOUSE_RELEASED) {
                    mouseDown = false;
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // Places the frame 400 pixels left of the right screen edge and 200 pixels down, for
        // example at x 1520 on a screen 1920 pixels wide.
        frame.setLocation((int)dm.getWidth() - 400, 200);
        frame.setAlwaysOnTop(true);
        frame.setVisible(true);
        
        
        final JPopupMenu menu = new JPopupMenu();
        menu.setOpaque(true);
        
        JMenuItem consoleItem = new JMenuItem("控制台");
        menu.add(consoleItem);
        
        JMenuItem exitItem = new JMenuItem("退出");
        menu.add(exitItem);
        
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Button 3 is the right mouse button, and mouseClicked fires only when the press
                // and release happen at the same spot.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    menu.show(label, 32, 32);
                }
            }
        });
    }
}
