/*
 * Writes the error window's full text to errlog.txt in a fixed directory when the Save item fires,
 * getting the shared pane through getInstance and reading it with getText.
 */
package errorpane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;

class Listener implements ActionListener {
    
    @Override
    public void actionPerformed(ActionEvent e) {
         
        System.out.println("Saving...");
        // Stays empty if getText fails, so an empty file is still written.
        String text = "";
        ErrorPane errpane = ErrorPane.getInstance();
        
        try {
            text = errpane.getText();
        } catch (BadLocationException ex) {
            Logger.getLogger(Listener.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        File savefile = new File("/home/example-user/Desktop/", "errlog.txt");
        
        // FileWriter replaces any existing file, and try-with-resources closes it even when
        // writing fails.
        try (BufferedWriter writ = new BufferedWriter(new FileWriter(savefile))) {
            writ.write(text);
            writ.flush();
            
        } catch (IOException ex) {
            System.out.println("Failed to write!");
            Logger.getLogger(Listener.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
}
