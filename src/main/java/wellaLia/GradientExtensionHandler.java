/*
 * Turns Java2D radial and linear gradient paints into SVG gradient elements for Batik's SVG
 * generator. Any other paint goes to the default handler. For a gradient, the geometry, spread
 * method, transform and colour stops are copied into a new definition element with a generated id,
 * and the returned descriptor refers to that id.
 */
package wellaLia;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;

import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.apache.batik.svggen.SVGSyntax;
import org.w3c.dom.Element;

/**
 * Writes RadialGradientPaint and LinearGradientPaint as SVG gradient definitions, which Batik's
 * SVG generator does not do by itself.
 */
public class GradientExtensionHandler extends DefaultExtensionHandler {

	@Override
	public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext ctx) {
		// Only these two subclasses are handled; other MultipleGradientPaint subclasses also fall
		// back to the default handling.
		if (!(paint instanceof RadialGradientPaint || paint instanceof LinearGradientPaint))
			return super.handlePaint(paint, ctx);
		// Both kinds share cycle method, transform, fractions and colours through this common
		// supertype, so the code after the branch serves both.
		MultipleGradientPaint gradient = (MultipleGradientPaint) paint;
		Element def;
		// Radial gradients need a centre, a focus and a radius, while linear ones need a start and
		// an end point, so each kind gets its own element and attributes.
		if (paint instanceof RadialGradientPaint) {
			RadialGradientPaint radial = (RadialGradientPaint) paint;
			def = ctx.getDOMFactory().createElementNS(SVGSyntax.SVG_NAMESPACE_URI, "radialGradient");
			def.setAttribute("cx", "" + radial.getCenterPoint().getX());
			def.setAttribute("cy", "" + radial.getCenterPoint().getY());
			def.setAttribute("fx", "" + radial.getFocusPoint().getX());
			def.setAttribute("fy", "" + radial.getFocusPoint().getY());
			def.setAttribute("r", "" + radial.getRadius());
		} else {
			LinearGradientPaint linear = (LinearGradientPaint) paint;
			def = ctx.getDOMFactory().createElementNS(SVGSyntax.SVG_NAMESPACE_URI, "linearGradient");
			def.setAttribute("x1", "" + linear.getStartPoint().getX());
			def.setAttribute("y1", "" + linear.getStartPoint().getY());
			def.setAttribute("x2", "" + linear.getEndPoint().getX());
			def.setAttribute("y2", "" + linear.getEndPoint().getY());
		}
		String id = ctx.getIDGenerator().generateID("gradient");
		def.setAttribute("id", id);
		// The coordinates are copied unchanged from the paint, so they have to be read in the same
		// user space where the shape is drawn rather than relative to the shape's bounding box.
		def.setAttribute("gradientUnits", "userSpaceOnUse");
		// NO_CYCLE falls to the default and becomes "pad", which repeats the end colours beyond
		// the gradient's ends.
		switch (gradient.getCycleMethod()) {
		case REFLECT:
			def.setAttribute("spreadMethod", "reflect");
			break;
		case REPEAT:
			def.setAttribute("spreadMethod", "repeat");
			break;
		default:
			def.setAttribute("spreadMethod", "pad");
		}
		AffineTransform t = gradient.getTransform();
		if (!t.isIdentity()) {
			// SVG's matrix(a b c d e f) maps x to a*x + c*y + e and y to b*x + d*y + f, so the
			// shear terms appear in this order. For example, a pure translation by (5, 7) is
			// written "matrix(1.0 0.0 0.0 1.0 5.0 7.0)".
			def.setAttribute("gradientTransform", "matrix(" + t.getScaleX() + " " + t.getShearY() + " "
					+ t.getShearX() + " " + t.getScaleY() + " " + t.getTranslateX() + " " + t.getTranslateY() + ")");
		}
		// Fractions and colours are parallel arrays with one stop for each index.
		for (int i = 0; i < gradient.getFractions().length; i++) {
			Color c = gradient.getColors()[i];
			Element stop = ctx.getDOMFactory().createElementNS(SVGSyntax.SVG_NAMESPACE_URI, "stop");
			stop.setAttribute("offset", "" + gradient.getFractions()[i]);
			// The alpha byte is masked off so that only RGB is written as six hex digits;
			// Color(255, 0, 0, 128) gives "#ff0000".
			stop.setAttribute("stop-color", String.format("#%06x", c.getRGB() & 0xFFFFFF));
			// The alpha value is written separately as a 0 to 1 fraction, so alpha 128 gives
			// 0.5019608.
			stop.setAttribute("stop-opacity", "" + c.getAlpha() / 255f);
			def.appendChild(stop);
		}
		// The overall opacity is "1" because each stop already carries its own opacity. The
		// definition element is returned with the descriptor so that the generator can place it
		// among the document's definitions.
		return new SVGPaintDescriptor("url(#" + id + ")", "1", def);
	}
}
