package wellaLia;

import com.jhlabs.image.GaussianFilter;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Class for doing pretty filters with the boundary image.
 */
public abstract class CFilters {

  /**
   * Displays the provided image with the provided title.
   */
  public static void displayImage(Image img, String label) {
    JFrame frame = new JFrame(label);
    frame.getContentPane().setLayout(new java.awt.FlowLayout());
    frame.getContentPane().add(new JLabel(new ImageIcon(img)));
    frame.pack();
    frame.setVisible(true);
  }

  /**
   * Finds the luminosity of a grayscale pixel, taken from the lowest byte
   * of the RGB int.
   */
  public static int getLum(int rgb) {
    return (rgb & 0xFF);
  }

  /**
   * Finds the luminosity from an actual color RGB rather than grayscale.
   */
  public static double getLumColor(int rgb) {
    int r = (rgb >> 16) & 0xFF;
    int g = (rgb >>  8) & 0xFF;
    int b = (rgb) & 0xFF;
    return 0.2126 * r + 0.7152 * g + 0.0722 * b;
  }

  /**
   * Gets the grayscale luminosity for a pixel at the given coordinates of the provided image. 
   * Allows for treating the back end of the buffered image intuitively.
   * @param image The image of interest
   * @param x X coordinate of the pixel
   * @param y Y coordinate of the pixel
   * @return Grayscale value of luminosity at the location
   */
  public static int getLum(BufferedImage image, int x, int y) {
    // This reads the raw data buffer element at row-major index y*width + x. For a one-band 8-bit
    // gray image that is the luminosity. For packed int images it is the whole pixel int, with no
    // masking.
    return image.getRaster().getDataBuffer().getElem(y * image.getWidth() + x);
  }

  /**
   * Sets the grayscale luminosity for a pixel at the given coordinates of the provided image.
   * Limits the luminosity so it is never greater than 255 or less than 0.
   * Allows for treating the back end of the buffered image intuitively.
   * @param image The image of interest
   * @param x X coordinate of the pixel
   * @param y Y coordinate of the pixel
   * @param lum Desired grayscale value of luminosity to be set at the location
   */
  public static void setLum(BufferedImage image, int x, int y, int lum) {
    if (lum > 255)
      lum = 255;
    else if (lum < 0)
      lum = 0;
    // The value is clamped to 0..255 first because this writes straight into the backing buffer.
    image.getRaster().getDataBuffer().setElem(y * image.getWidth() + x, lum);
  }

  /**
   * Turns a luminosity intensity number into a full RGB value with every
   * byte, including the alpha byte, set to that intensity.
   * @param r The intensity amount
   * @return White for intensities of 254 and above, 0 for negative intensities,
   * otherwise the repeated intensity value.
   */
  public static int getGreyRGB(int r) {
    // The cutoff is 254, not 255, so 254 already maps to white. The alpha byte is set to r as
    // well, so low intensities also come out mostly transparent in ARGB images.
    if (r >= 254)
      return Color.WHITE.getRGB();
    else if (r < 0)
      return 0;
    int color = 0;
    color |= r << 24;
    color |= r << 16;
    color |= r << 8;
    color |= r;
    return color;
  }

  /**
   * Filters the given image with a vertical laplacian operation.
   * Strength controls how strong the laplacian operation is.
   */
  public static BufferedImage laplacianFilter(BufferedImage image, int strength) {
    BufferedImage filterImage = copyImage(image);

    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 1; y < image.getHeight() - 1; y++) {
        // Do laplacian filter
        int rgb = image.getRGB(x, y) & 0xFF;
        int above = image.getRGB(x, y - 1) & 0xFF;
        int below = image.getRGB(x, y + 1) & 0xFF;

        // A black pixel next to a black neighbour stays black. This keeps the boundaries of black
        // regions from growing.
        if (rgb == 0 && (above == 0 || below == 0))
          filterImage.setRGB(x, y, Color.black.getRGB());
        else {
          // The kernel is [-s, 2s+1, -s]. For example, with s=1, rgb=100, above=80 and below=90,
          // the result is 300-80-90 = 130. Only a brightening is written, so the filter never
          // darkens a pixel.
          int rgbnew = rgb * (2 * strength + 1) - strength * above
              - strength * below;
          if (rgbnew > rgb)
            filterImage.setRGB(x, y, getGreyRGB(rgbnew));
        }
      }
    return filterImage;
  }

  public static BufferedImage gaussianFilter(BufferedImage image, int radius) {
    // Do Gaussian filter
    BufferedImage filterImage = copyImage(image); 
    GaussianFilter Gaussian = new GaussianFilter();
    Gaussian.setRadius(radius);
    Gaussian.filter(image, filterImage);
    return filterImage;
  }

  public static BufferedImage linearizeLuminosity(BufferedImage image, double base) {
    BufferedImage filterImage = copyImage(image);
    if (base == 0)
      base = Math.E;
    
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        // SCALE maps 255 back to 255: base^(255/SCALE) = e^ln255 = 255 when the base is e. Pixels
        // with lum 0 become 1. Other bases change the output range.
        double SCALE = 255.0 / Math.log(255);
        int lum = getLum(image.getRGB(x, y));
        lum = (int)Math.pow(base, lum / SCALE);
        filterImage.setRGB(x, y, getGreyRGB(Math.round(lum)));
      }
    return filterImage;
  }

  public static BufferedImage logLuminosity(BufferedImage image) {
    BufferedImage filterImage = copyImage(image);

    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        double SCALE = 255.0 / Math.log(255);
        int lum = getLum(image.getRGB(x, y));
        // log(0) is -infinity and casts to Integer.MIN_VALUE, which getGreyRGB turns into 0. So
        // black input stays black.
        lum = (int)(Math.log(lum) * SCALE);
        filterImage.setRGB(x, y, getGreyRGB(Math.round(lum)));
      }
    return filterImage;
  }


  public static BufferedImage attenuationFilter(BufferedImage image, int threshold, double brightnessMod) {
    // linearize, denoise, 
    BufferedImage filterImage = linearizeLuminosity(image, 0);
    BufferedImage resultImage = copyImage(filterImage);
    filterImage = thresholdRange(filterImage, threshold, 255);

    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        double coeff = getAttCoeff(resultImage, filterImage, x, y);
        int newLum = (int)(coeff * 255 * brightnessMod);
        setLum(resultImage, x, y, newLum);
      }

    return logLuminosity(resultImage);
  }

  /**
   * i / (i + sum of denoised pixels below) is the share of the remaining column signal at this
   * pixel. The coefficient ranges from 0 up to 10*ln2 (about 6.93) for the bottom row or when
   * nothing is below. A zero sum gives NaN, which casts to 0.
   */
  private static double getAttCoeff(BufferedImage originalImage,
      BufferedImage denoisedImage, int x, int y) {
    // Both images are read through the raw data buffer, so they must share a one-band gray layout.
    double i = getLum(originalImage, x, y);
    double sum = i;
    for (y = y + 1; y < originalImage.getHeight(); y++)
      sum += getLum(denoisedImage, x, y);

    return 10.0 * Math.log(1.0 + i / sum);
  }

  public static BufferedImage binaryFilter(BufferedImage image) {
    BufferedImage filterImage = copyImage(image);
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 1; y < image.getHeight() - 1; y++) {
        int rgb = image.getRGB(x, y) & 0xFF;
        if (rgb == 0)
          filterImage.setRGB(x, y, Color.black.getRGB());
        else
          filterImage.setRGB(x, y, Color.white.getRGB());
      }
    return filterImage;
  }
  
  public static BufferedImage handleBlackSpace(BufferedImage image) {
    /*
     *  Goal: Propagate the intensity down to the beginning of black space at the top, and the end of black space at the bottom
     *  
     *  1. Black space at beginning and end
     *  2. Only propagate from actual detail
     */
    
    BufferedImage filterImage = copyImage(image);
    int y;
    int lum;
    
    for (int x = 0; x < image.getWidth(); x++)  {
      // Handle black pixels at beginning of the column
      // First find where black space ends
      y = 1;
      lum = getLum(filterImage, x, y);
      while (y < image.getHeight()-1 && lum == 0) {
        ++y;
        lum = getLum(filterImage, x, y);
      }
      // Need to bring above coords down to here, if fixed y isn't 1
      if (y > 1) {
        lum = getLum(filterImage.getRGB(x, y));
        for (y = y-1; y >= 1; --y) {
          filterImage.setRGB(x, y, getGreyRGB(lum));  
        }
      }
      
      // Handle black pixels at end of column
      // Find on bottom where black space begins
      y = filterImage.getHeight()-1;
      lum = getLum(filterImage, x, y);
      // The downward search stops at row 1. A column that is entirely black keeps y=1 and then
      // copies that pixel's black value to the end.
      while (y > 1 && lum == 0) {
        --y;
        lum = getLum(filterImage, x, y);
      }
      // Need to bring the found intensity down to the end of the column
      if (y < filterImage.getHeight()-1) {
        lum = getLum(filterImage.getRGB(x, y));
        for (y = y+1; y <= filterImage.getHeight()-1; ++y) {
          filterImage.setRGB(x, y, getGreyRGB(lum));  
        }
      }

    }
    return filterImage;
  }

  public static BufferedImage rectangularAverageFilter(BufferedImage image,
      int xFilter, int yFilter) {
    BufferedImage copy = copyImage(image);

    for (int row = 0; row < image.getHeight(); row++)
      rectAvgX(image, copy, row, xFilter);
    BufferedImage toReturn = copyImage(copy);
    for (int col = 0; col < image.getWidth(); col++)
      rectAvgY(copy, toReturn, col, yFilter);
    return toReturn;
  }

  private static void rectAvgX(BufferedImage original, BufferedImage copy,
      int y, int distance) {
    int width = original.getWidth();
    int rgb;
    // Left end
    for (int x = distance; x >= 0; x--) {
      rgb = 0;
      for (int i = x + distance; i >= 0; i--)
        rgb += (original.getRGB(i, y) & 0xFF);
      rgb = rgb / (x + distance + 1);
      copy.setRGB(x, y, getGreyRGB(rgb));
    }
    // Middle
    for (int x = width - distance - 1; x >= distance; x--) {
      rgb = 0;
      for (int i = x + distance; i >= x - distance; i--)
        rgb += (original.getRGB(i, y) & 0xFF);
      rgb = rgb / (distance + distance + 1);
      copy.setRGB(x, y, getGreyRGB(rgb));
    }
    // Right end
    for (int x = width - distance; x < width; x++) {
      rgb = 0;
      for (int i = width - 1; i >= x - distance; i--)
        rgb += (original.getRGB(i, y) & 0xFF);
      // At the right edge, pixels from x-distance to width-1 are summed, which is width-x+distance
      // values.
      rgb = rgb / (width - x + distance);
      copy.setRGB(x, y, getGreyRGB(rgb));
    }
  }

  private static void rectAvgY(BufferedImage original, BufferedImage copy,
      int x, int distance) {
    int height = original.getHeight();
    int r;
    // Top end
    for (int y = distance; y >= 0; y--) {
      r = 0;
      for (int i = y + distance; i >= 0; i--)
        r += (original.getRGB(x, i) & 0xFF);
      r = r / (y + distance + 1);
      copy.setRGB(x, y, getGreyRGB(r));
    }
    // Middle
    for (int y = height - distance - 1; y >= distance; y--) {
      r = 0;
      for (int i = y + distance; i >= y - distance; i--)
        r += (original.getRGB(x, i) & 0xFF);
      r /= (distance + distance + 1);
      r = getGreyRGB(r); // Set all 3 colors
      copy.setRGB(x, y, r);
    }
    // Bottom end
    for (int y = height - distance; y < height; y++) {
      r = 0;
      for (int i = height - 1; i >= y - distance; i--)
        r += (original.getRGB(x, i) & 0xFF);
      r = r / (height - y + distance);
      copy.setRGB(x, y, getGreyRGB(r));
    }
  }

  public static BufferedImage removeFiller(BufferedImage image,
      PolynomialRegression reg) {
    BufferedImage filterImage = copyImage(image);

    for (int x = 0; x < image.getWidth(); x++) {
      // The cut point is two thirds of the height minus the fitted curve at x. A positive value
      // blacks out rows 0..distance. A negative value blacks out the bottom |distance| rows.
      int distance = (2 * image.getHeight() / 3)
          - (int) Math.round(reg.predict(x));
      if (distance < 0) {
        // also remove the double fold by cutting off end continuity link in
        // poly regress?
        for (int y = image.getHeight() + distance; y < image.getHeight(); y++)
          filterImage.setRGB(x, y, Color.black.getRGB());
      }
      else
        for (int y = distance; y >= 0; y--)
          filterImage.setRGB(x, y, Color.black.getRGB());
    }
    return filterImage;
  }

  public static BufferedImage normalize(BufferedImage image) {
    BufferedImage filterImage = copyImage(image);

    for (int x = 0; x < image.getWidth(); x++) {
      double minimum = getMinLuminosity(image, x);
      double maximum = getMaxLuminosity(image, x);
      for (int y = 0; y < image.getHeight(); y++) {
        double lum = getLum(image.getRGB(x, y));
        // The column is stretched so its minimum maps to 0 and its maximum maps to 255. A flat
        // column divides by zero and the values cast to 0.
        double newLum = (lum - minimum) * (255 / (maximum - minimum));
        filterImage.setRGB(x, y, getGreyRGB((int) newLum));
      }
    }
    return filterImage;
  }
  
  public static BufferedImage thresholdRange(BufferedImage image, int minimum, int maximum) {
    BufferedImage filterImage = copyImage(image);
    DataBuffer buff = filterImage.getRaster().getDataBuffer();
    
    int element;
    
    // This works on raw buffer elements. Values outside [minimum, maximum] are set to 0 or 255,
    // and values inside are left unchanged.
    for (int i = 0; i < buff.getSize(); ++i) {
      element = buff.getElem(i);
      if (element < minimum)
        buff.setElem(i, 0);
      else if (element > maximum)
        buff.setElem(i, 255);
    }
    return filterImage;
  }
  
  public static BufferedImage adjustContrastRange(BufferedImage image, int minimum, int maximum) {
    BufferedImage filterImage = copyImage(image);
    DataBuffer buff = filterImage.getRaster().getDataBuffer();
    
    int element;
    
    for (int i = 0; i < buff.getSize(); ++i) {
      element = buff.getElem(i);
      if (element < minimum)
        element = 0;
      else if (element > maximum)
        element = 255;
      else
        element = (int)((element - minimum) * (255.0 / (maximum - minimum)));
      buff.setElem(i, element);
    }
    return filterImage;
  }

  private static double getMaxLuminosity(BufferedImage image, int x) {
    double max = 0;
    for (int i = 0; i < image.getHeight(); i++) {
      double lum = getLum(image.getRGB(x, i));
      if (lum > max)
        max = lum;
    }
    return max;
  }

  private static double getMinLuminosity(BufferedImage image, int x) {
    double min = Integer.MAX_VALUE;
    for (int i = 0; i < image.getHeight(); i++) {
      double lum = getLum(image.getRGB(x, i));
      if (lum < min)
        min = lum;
    }
    return min;
  }

  public static BufferedImage threshold(BufferedImage image, int percentage) {
    BufferedImage filterImage = copyImage(image);

    for (int x = 0; x < image.getWidth(); x++) {
      double median = getMedianNonZeroLuminosity(image, x, percentage);
      double maximum = getMaxLuminosity(image, x);
      for (int y = 0; y < image.getHeight(); y++) {
        double lum = getLum(image.getRGB(x, y));
        if (lum < median)
          filterImage.setRGB(x, y, Color.black.getRGB());
        else {
          // Values at or above the column cutoff are stretched from the cutoff up to the column
          // maximum onto 0..255. Values below it become black.
          double newLum = (lum - median) * (255 / (maximum - median));
          filterImage.setRGB(x, y, getGreyRGB((int) newLum));
        }
      }
    }
    return filterImage;
  }

  private static Integer getMedianNonZeroLuminosity(BufferedImage image, int x,
      int percentage) {
    ArrayList<Comparable<Integer>> arr = new ArrayList<Comparable<Integer>>();
    for (int i = 0; i < image.getHeight(); i++)
      if (getLum(image.getRGB(x, i)) > 0)
        arr.add(new Integer(getLum(image.getRGB(x, i))));
    // The rank is counted from the low end. For example, with 200 non-zero pixels and percentage
    // 30, k = 200 * 70 / 100 = 140, so the 141st smallest value is returned. A higher percentage
    // gives a lower cutoff.
    int k = arr.size() * (100 - percentage) / 100;
    // A black column has no values to rank, and percentage 0 ranks past the largest one: the
    // cutoff is then above every luminosity, so the whole column is cut.
    if (k >= arr.size())
      return 256;
    return selectKthObject(arr, k);
  }

  /**
   * Selects the kth smallest object of the list by partitioning in place.
   */
  private static Integer selectKthObject(ArrayList<Comparable<Integer>> arr,
      int k) {
    // k is a zero-based rank and must be below the list size. An empty column (all pixels zero)
    // gives size 0 and k 0, so this throws.
    if (arr == null || arr.size() <= k)
      throw new Error();
    int from = 0, to = arr.size() - 1;
    // if k == kth element then we're done
    while (from < to) {
      int r = from, w = to;
      // Lomuto-style partition around the value at the middle index: values >= mid are swapped to
      // the tail and w moves left, smaller ones are skipped and r moves right. The loop always
      // ends with r == w.
      Integer mid = (Integer) arr.get((r + w) / 2); // partition
      // stop if the reader and writer meets
      while (r < w) {
        if (arr.get(r).compareTo(mid) >= 0) { // put the large values at the end
          Comparable<Integer> tmp = arr.get(w);
          arr.set(w, arr.get(r));
          arr.set(r, tmp);
          w--;
        }
        else { // the value is smaller than the pivot, skip
          r++;
        }
      }
      // if we stepped up (r++) we need to step one down
      if (arr.get(r).compareTo(mid) > 0)
        r--;
      // the r pointer is on the end of the first k elements
      if (k <= r) {
        to = r;
      }
      else {
        from = r + 1;
      }
    }
    return (Integer) arr.get(k);
  }

  public static BufferedImage removeOutliers(BufferedImage image, int yGroup,
      int yMerge, int xMerge) {
    BufferedImage filterImage = copyImage(image);

    int previous;

    for (int x = 0; x < image.getWidth(); x++) {
      previous = 0;
      for (int y = 0; y < image.getHeight(); y++) {
        // Count the number of high intensity pixels below the current
        if (getLum(image.getRGB(x, y)) > 0)
          previous += 1;
        else {
          // If the number is less than the required continuous values, paint
          // from the end back to previous black pixel
          if (previous >= yGroup) {
            previous = 0;
            continue;
          }
          for (int i = y - 1; i >= y - previous; i--)
            filterImage.setRGB(x, i, Color.black.getRGB());
          previous = 0;
        }
      }
      // A short run that reaches the last row is cut the same way.
      if (previous < yGroup)
        for (int i = image.getHeight() - 1; i >= image.getHeight() - previous; i--)
          filterImage.setRGB(x, i, Color.black.getRGB());
    }
    // Y merge
    for (int x = 0; x < filterImage.getWidth(); x++) {
      previous = 0;
      for (int y = 0; y < filterImage.getHeight(); y++) {
        // Count the number of black pixels before the current
        if (getLum(filterImage.getRGB(x, y)) == 0) {
          previous += 1;
        }
        else {
          // If the gap is shorter than the merge length, fill it
          // from the end back to the previous non-black pixel
          if (previous >= yMerge) {
            previous = 0;
            continue;
          }
          for (int i = y - 1; i >= y - previous; i--)
            filterImage.setRGB(x, i, Color.LIGHT_GRAY.getRGB());
          previous = 0;
        }
      }
    }
    // x merge
    for (int y = 0; y < filterImage.getHeight(); y++) {
      previous = 0;
      for (int x = 0; x < filterImage.getWidth(); x++) {
        // Count the number of black pixels before the current
        if (getLum(filterImage.getRGB(x, y)) == 0) {
          previous += 1;
        }
        else {
          // If the gap is shorter than the merge length, fill it
          // from the end back to the previous non-black pixel
          if (previous >= xMerge) {
            previous = 0;
            continue;
          }
          for (int i = x - 1; i >= x - previous; i--)
            filterImage.setRGB(i, y, Color.LIGHT_GRAY.getRGB());
          previous = 0;
        }
      }
    }

    return filterImage;
  }

  public static BufferedImage copyImage(BufferedImage source) {
    // The copy keeps the source type, so the buffer-based accessors keep the same layout.
    // TYPE_CUSTOM (0) sources cannot be copied this way.
    BufferedImage b = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
    Graphics g = b.getGraphics();

    g.drawImage(source, 0, 0, null);
    g.dispose();
    return b;
  }

  public static BufferedImage copyImageColor(BufferedImage source) {
    BufferedImage b = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics g = b.getGraphics();

    g.drawImage(source, 0, 0, null);
    g.dispose();
    return b;
  }
}
