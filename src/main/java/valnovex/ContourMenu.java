/*
 * Builds a Swing menu whose title is a contour's name, and keeps a reference to that contour.
 */
package valnovex;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ContourMenu extends JMenu{

	private static final long serialVersionUID = 4399432230452318539L;
	private svpContour contour;
	private JMenuItem select;
	private JMenuItem save;
	private JMenuItem load;
	private JMenuItem delete;
	
	
	public ContourMenu(svpContour cont){
		// The title is read from the contour before the field is set, so a null contour throws
		// here.
		super(cont.getName());
		this.contour = cont;
	}
}
