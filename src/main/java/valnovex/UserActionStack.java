/*
 * Keeps one shared undo/redo history of curve and contour edits, with Swing undo and redo menu
 * items enabled to match it. Edits are pushed as UserAction objects whose getPoint().x holds
 * either a point's x or a negative code naming the edit kind. undoLast uses that value to undo a
 * whole group of related entries at once. Undone point and offset edits end up on redoStack, and
 * redoLast re-applies one of them. setMenuItems must be called before push, clearAll, undoLast or
 * redoLast, because these call setEnabled on the menu items.
 */
package valnovex;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Stack;

import javax.swing.JMenuItem;

public class UserActionStack {

    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static UserActionStack instance = new UserActionStack();

 //stack implemented with Vector, push(item) is just add(item), pop() is remove(size()-1)
    private Stack<UserAction> actionStack;
    private Stack<UserAction> redoStack;
    private boolean ignoreActions;

    /**
     * Codes returned as getPoint().x by the non-point kinds. Point edits return their real point,
     * so undoLast treats any x of zero or more as a point edit, and these codes only need to
     * differ from each other.
     */
    private final int CURVE_ACTION = -20;
    private final int GLOBAL_CURVE_ACTION = -40;    
    private final int SET_CURVE_ACTION = -60;
    private final int BREAK_ACTION = -80;
    private final int SINGLE_ACTION = -100;
    
    private JMenuItem undo;
    /**
     * Mirror the menu items' enabled state, so setEnabled is only called when that state actually
     * changes.
     */
    private boolean undoEnabled;
    private JMenuItem redo;
    private boolean redoEnabled;

    private UserActionStack() {
        actionStack = new Stack<UserAction>();
        redoStack = new Stack<UserAction>();
        ignoreActions = false;
    }

    public static UserActionStack getInstance() {
        return instance;
    }

    public void clearAll() {
        actionStack.clear();
        redoStack.clear();

        undo.setEnabled(false);
        undoEnabled = false;

        redo.setEnabled(false);
        redoEnabled = false;
    }

    public void push(UserAction action) {
        if (!ignoreActions){
            actionStack.push(action);
            
            // A break is stored but leaves the redo history and the menu as they were. Its code
            // matches none of the global, set-curve or point grouping tests in undoLast, so it
            // ends such a group.
            if(action.getPoint().x == BREAK_ACTION)
                return;
            
            // Any new real edit discards the redo history, so redo only replays edits undone since
            // the last push.
            redoStack.clear();

            if(redoEnabled){
                redo.setEnabled(false);
                redoEnabled = false;
            }

            if(!undoEnabled){
                undo.setEnabled(true);
                undoEnabled = true;
            }
        }
    }

    public void debugPrint(String message){
    }
        
    
    /**
     * Runs at the start of undoLast so that one undo is never spent on a bare break.
     */
    private void clearBreakActions(){
        while(!actionStack.empty() && actionStack.peek().getPoint().x == BREAK_ACTION)
            actionStack.pop();
    }
    
    public void undoLast() {
        if (actionStack == null)
            return;
        
        clearBreakActions();//clear any unnecessary breaks sitting at the top of the stack
        
        if (actionStack.empty())
            return;

        UserAction action = actionStack.pop();
        // This action is already off the stack. For the point and offset kinds, the curve edit
        // inside undo records the reverse edit, and that entry is what undo pops onto redoStack.
        action.undo();
        // Offset edits group with every entry directly below that holds the same svpCurve object,
        // compared by reference and of any kind, so one undo reverses a run of edits on one curve.
        if (action.getPoint().x == CURVE_ACTION){ 
            while(!actionStack.empty() && actionStack.peek().getCurve() == action.getCurve()){
                action = actionStack.pop();
                action.undo();  
            }
        }
        else if(action.getPoint().x == GLOBAL_CURVE_ACTION){   
            // Consecutive global offset changes are undone together.
            while(!actionStack.empty() && actionStack.peek().getPoint().x == GLOBAL_CURVE_ACTION){
                action = actionStack.pop();
                action.undo();  
            }
        }
        else if(action.getPoint().x == SET_CURVE_ACTION){   
            action.undo();       
            // Consecutive set-curve entries are undone together.
            while(!actionStack.empty() && actionStack.peek().getPoint().x == SET_CURVE_ACTION){
                action = actionStack.pop();
                action.undo();  
            }
        }
        else if(action.getPoint().x >= 0){            
            int pX = action.getPoint().x;
            
            while (!actionStack.empty() && 
                    (actionStack.peek().getPoint().x > pX - 5 && actionStack.peek().getPoint().x < pX + 5
                            || actionStack.peek().getClass().equals(MovePointAction.class) ) ) {
                action = actionStack.pop();
                action.undo();
                // pX follows the last undone entry, so a chain of close points can drift far from
                // where it started.
                pX = action.getPoint().x;                
            }
        }

        // Replace-contour entries match no branch above and are undone on their own.
        if (actionStack.empty()) {
            undo.setEnabled(false);
            undoEnabled = false;
        }

        // Contour replacements and set-curve actions leave nothing to redo.
        if (!redoEnabled && !redoStack.empty()) {
            redo.setEnabled(true);
            redoEnabled = true;
        }
    }
    
    public void redoLast(){
        // Throws EmptyStackException when nothing is left to redo. Redo re-applies the edit
        // through the curve, which records it on the undo stack again.
        UserAction action = redoStack.pop();
        action.redo();

        // The redo item stays enabled while entries remain, in step with undoLast enabling it once
        // redoStack fills.
        if(redoStack.empty()){
            redo.setEnabled(false);
            redoEnabled = false;
        }

        if(!undoEnabled){
            undo.setEnabled(true);
            undoEnabled = true;
        }

    }

    /**
     * While ignoring, constructing a point, offset, global-offset or set-curve action throws
     * IgnoredActionException, and push drops whatever it is given.
     */
    public void ignore() {// setting this causes subsequent pushes to be ignored
        ignoreActions = true;
    }

    public void record() { // setting this causes pushes to be recorded
        ignoreActions = false;
    }

    /**
     * Reads the items' current enabled state, so the mirrored flags start out matching the menu.
     */
    public void setMenuItems(JMenuItem undoMenuItem, JMenuItem redoMenuItem){
        undo = undoMenuItem;
        undoEnabled = undo.isEnabled();
        redo = redoMenuItem;
        redoEnabled = redo.isEnabled();

    }

    /**
     * Non-static inner classes, so each action reaches the enclosing instance's stacks and ignore
     * flag. toString prints only the getPoint().x value that undoLast groups by.
     */
    abstract class UserAction {

        svpCurve curve;

        public UserAction(svpCurve curve) {
            this.curve = curve;
        }

        public abstract void undo();

        public abstract void redo();

        public abstract Point getPoint();

        public svpCurve getCurve() {
            return this.curve;
        }
        
        public String toString(){
            return this.getPoint().x + "";
        }
    }

    /**
     * Records a point that moved from oldPoint to newPoint. undo puts oldPoint back at newPoint's
     * x, and redo puts newPoint back at oldPoint's x.
     */
    class MovePointAction extends UserAction {

        Point oldPoint;
        Point newPoint;

        public MovePointAction(svpCurve curve, Point oldPoint, Point newPoint) {
            super(curve);
            // Checked right after super(curve), the earliest point Java allows, so an ignored edit
            // throws before any field is set.
            if (ignoreActions) {throw new IgnoredActionException();}
            debugPrint("Move point action recorded from " + oldPoint + " to " + newPoint + " Total Points:" + curve.getPointCollection().size());
            this.curve = curve;
            this.oldPoint = oldPoint;
            this.newPoint = newPoint;
        }

        public void undo() {
            curve.replacePoint(newPoint.x, oldPoint);
            redoStack.push(actionStack.pop());
        }

        public void redo() {
            curve.replacePoint(oldPoint.x, newPoint);
        }

        public Point getPoint() {
            return newPoint;
        }
    }
    
    /**
     * Same data and behaviour as MovePointAction. The one difference is in undoLast's point loop,
     * which groups MovePointAction entries at any x but groups these only by distance.
     */
    class ReplacePointAction extends UserAction {

        Point oldPoint;
        Point newPoint;

        public ReplacePointAction(svpCurve curve, Point oldPoint, Point newPoint) {
            super(curve);
            if (ignoreActions) {throw new IgnoredActionException();}
            debugPrint("Move point action recorded from " + oldPoint + " to " + newPoint + " Total Points:" + curve.getPointCollection().size());
            this.curve = curve;
            this.oldPoint = oldPoint;
            this.newPoint = newPoint;
        }

        public void undo() {
            curve.replacePoint(newPoint.x, oldPoint);
            redoStack.push(actionStack.pop());
        }

        public void redo() {
            curve.replacePoint(oldPoint.x, newPoint);
        }

        public Point getPoint() {
            return newPoint;
        }
    }

    /**
     * undo removes the point by its x, and redo adds it back.
     */
    class AddPointAction extends UserAction {

        Point p;

        public AddPointAction(svpCurve curve, Point p) {
            super(curve);
            if (ignoreActions) {throw new IgnoredActionException();}
            debugPrint("Add point action recorded at: " + p);
            this.curve = curve;
            this.p = p;
        }

        public void undo() {
            curve.removePoint(p.x);
            redoStack.push(actionStack.pop());
        }

        public void redo() {
            curve.addPoint(p);
        }

        public Point getPoint() {
            return p;
        }
    }

    /**
     * Mirror of AddPointAction: undo re-adds the saved point, and redo removes it by x.
     */
    class RemovePointAction extends UserAction {

        Point removedPoint;

        public RemovePointAction(svpCurve curve, Point removedPoint) {
            super(curve);
            if (ignoreActions) {throw new IgnoredActionException();}
            this.curve = curve;
            this.removedPoint = removedPoint;
        }

        public void undo() {
            curve.addPoint(removedPoint);
            redoStack.push(actionStack.pop());
        }

        public void redo() {
            curve.removePoint(removedPoint.x);
        }

        public Point getPoint() {
            return removedPoint;
        }
    }

    /**
     * Acts on a whole svpContour, so the inherited curve is null. undo passes the negated offset:
     * an offset of 3 is undone with setGlobalOffset(-3).
     */
    class GlobalOffsetChangeAction extends UserAction {

        svpContour cont;
        int offset;

        public GlobalOffsetChangeAction(svpContour contour, int offset) {
            super(null);
            if (ignoreActions) {throw new IgnoredActionException();}
            this.cont = contour;
            this.offset = offset;
            debugPrint("Global offset action recorded");
        }

        public void undo() {
            cont.setGlobalOffset(-1 * offset);
            redoStack.push(actionStack.pop());
        }

        public void redo() {
            cont.setGlobalOffset(offset);
        }

        public Point getPoint() {
            return new Point(GLOBAL_CURVE_ACTION,GLOBAL_CURVE_ACTION);
        }
    }

    /**
     * Its own curve field hides the inherited one, which super(null) leaves null. So getCurve()
     * returns null here, while undo restores oldCurve at index.
     */
    class SetCurveAction extends UserAction {

        svpContour cont;
        svpCurve curve;
        int index;

        public SetCurveAction(svpContour contour, svpCurve oldCurve, int index) {
            super(null);
            if (ignoreActions) {throw new IgnoredActionException();}
            this.cont = contour;
            this.curve = oldCurve;
            this.index = index;
            debugPrint("Set curve action recorded");
        }

        public void undo() {
            cont.setCurve(curve, index, false);
        }

        public void redo() {
        }

        public Point getPoint() {
            return new Point(SET_CURVE_ACTION,SET_CURVE_ACTION);
        }
    }

    /**
     * undo applies the negated offset, so 5 is undone with setOffset(-5). undoLast groups entries
     * by this action's curve.
     */
    class OffsetChangeAction extends UserAction {

        int offset;

        public OffsetChangeAction(svpCurve curve, int offset) {
            super(curve);
            if (ignoreActions) {throw new IgnoredActionException();}
            this.curve = curve;
            this.offset = offset;
            debugPrint("Set offset action recorded");
        }

        public void undo() {
            curve.setOffset(-1 * offset);
            redoStack.push(actionStack.pop());
        }

        public void redo() {
            curve.setOffset(offset);
        }

        public Point getPoint() {
            return new Point(CURVE_ACTION,CURVE_ACTION);
        }
    }

    /**
     * Marker with no effect of its own; it only separates undo groups.
     */
    class BreakAction extends UserAction{

        public BreakAction() {
            super(null);
        }

        public void undo() { }

        public void redo() { }

        public Point getPoint() {
            return new Point(BREAK_ACTION,BREAK_ACTION);
        }
        
    }
    
    /**
     * Holds the contour that sat at index before a replacement. undo puts it back in the list and
     * shows it in the ExplorePane. Like BreakAction, its constructor doesn't check the ignore
     * flag.
     */
    class ReplaceContourAction extends UserAction{

        ArrayList<svpContour> contours;
        svpContour contour;
        int index;
        ExplorePane expPane;

        public ReplaceContourAction(ArrayList<svpContour> contours, svpContour oldContour, int index, ExplorePane expPane) {
            super(null);
            this.contours = contours;
            this.contour = oldContour;
            this.index = index;
            this.expPane = expPane;
        }

        public void undo() {
            contours.set(index, contour);
            expPane.setContour(contour);    
        }

        public void redo() {
        }

        public Point getPoint() {
            return new Point(SINGLE_ACTION,SINGLE_ACTION);
        }
        
    }
    
    /**
     * Unchecked, so action constructors can throw it without declaring it.
     */
    class IgnoredActionException extends RuntimeException {
        private static final long serialVersionUID = -2012573407323637064L;
    }
}
