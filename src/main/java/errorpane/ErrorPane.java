package errorpane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * One error window per process, reached through getInstance; each call to addCritErr or addWarnErr
 * appends one line to the shared text pane.
 */
public class ErrorPane {
    
    /**
     * Set lazily by getInstance, which is synchronized, so two threads calling it at once share
     * one window.
     */
    private static ErrorPane instance = null;
    
        /* Gives a border-title to the frame. */
        private JFrame errframe = new JFrame("Error Information");
        /* "TextArea" which holds the text. */
        private JTextPane errtext = new JTextPane();
        private JScrollPane textwscroll = new JScrollPane(errtext);
        private JMenuBar menuBar = new JMenuBar();
    
    /**
     * Returns before the window exists; the setup runs later on the event thread, so the fields
     * are built but not yet laid out when this ends.
     */
    protected ErrorPane() {
        
         /* Executes in Event Dispatch Thread. Does not block execution of rest
         code! */
            SwingUtilities.invokeLater(new Runnable() {
            
                @Override
                public void run() {
                    /* Makes sure that the users cannot type, but still have 
                    features such as text coloring. */
                    errtext.setEditable(false);
                    /* Sets preferred size of the text area. */
                    textwscroll.setPreferredSize(new Dimension(350,200));
                    
                    // Every resize is clamped to at most 500 wide and 800 high; setSize fires
                    // another resize event, which then changes nothing.
                    errframe.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentResized(ComponentEvent ev) {

                            /* Limits maximum size of window. */
                            errframe.setSize(
                                    Math.min(500, errframe.getWidth()), 
                                    Math.min(800, errframe.getHeight())
                            );
                        }
                    });
                    // Closing this window ends the whole program, not just the pane.
                    errframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    menuBar.setOpaque(true);
                    menuBar.setPreferredSize(new Dimension(350,20));
                    final JMenu filemenu = new JMenu("File");
                    menuBar.add(filemenu);
                    final JMenuItem saveitem = new JMenuItem("Save");
                    filemenu.add(saveitem);
                    // The save handler fetches this pane again through getInstance, so it relies
                    // on this class being used as a single instance.
                    saveitem.addActionListener(new Listener());
                    errframe.getContentPane().add(textwscroll);
                    errframe.setJMenuBar(menuBar);
                    errframe.pack();
                    errframe.setVisible(true);
                    
                }
                
            }); 
    }
    
    /**
     * The first call also opens the window, since the constructor schedules setVisible.
     */
    public static synchronized ErrorPane getInstance() {
        if (instance == null) {
            instance = new ErrorPane();
        }
        return instance;
    }
    
/* This method generates a critical error. To indicate this, the text will be written in red;
   furthermore the beginning of the line will read "Critical Error!"
*/    
    public void addCritErr( String errortxt) {
        
        final String text = errortxt;
        
        // Queued on the event thread, so lines appear in call order relative to other posted
        // updates, and the caller does not wait for them.
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                
                StyledDocument doc = errtext.getStyledDocument();
                // Both inserts use this one offset: the prefix goes at the end, and the message
                // starts right after it, at len plus 16 for "Critical Error! ".
                int len = doc.getLength();
                String msg = "Critical Error! ";
                
                SimpleAttributeSet attr = new SimpleAttributeSet();
                StyleConstants.setBold(attr,true);
                StyleConstants.setForeground(attr,Color.red);
                
                try {
                    doc.insertString(len, msg, attr);
                    // The same attribute set is reused, switched to plain black, so the message
                    // body is not bold or red.
                    StyleConstants.setBold(attr,false);
                    StyleConstants.setForeground(attr,Color.black);
                    doc.insertString(len + msg.length(),text+"\n",attr);
                    errtext.setDocument(doc);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ErrorPane.class.getName()).
                    log(Level.SEVERE, null, ex);
                }
            }
        }); 
        
    }
    
    /* This method generates a normal warning. To indicate this, the warn will start
       with "Warning!" in yellow.
    */
    public void addWarnErr(String errortxt) {
        
        final String text = errortxt;
        
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                
                Document doc = errtext.getDocument();
                // Same layout as addCritErr; the message here starts at len plus 9, the length of
                // "Warning! ".
                int len = doc.getLength();
                String msg = "Warning! ";
                
                SimpleAttributeSet attr = new SimpleAttributeSet();
                StyleConstants.setBold(attr,true);
                StyleConstants.setForeground(attr,Color.yellow);
                
                try {
                    doc.insertString(len, msg, attr);
                    StyleConstants.setBold(attr,false);
                    StyleConstants.setForeground(attr,Color.black);
                    doc.insertString(len + msg.length(),text+"\n",attr);
                    errtext.setDocument(doc);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ErrorPane.class.getName()).
                    log(Level.SEVERE, null, ex);
                }
            }
        }); 
        
    }
    
    /**
     * Reads the document off the event thread when called from elsewhere; it returns all text
     * without prefix colors.
     */
    public String getText() throws BadLocationException {
        Document doc = errtext.getDocument();
        return doc.getText(0,doc.getLength());
    }
    
}
