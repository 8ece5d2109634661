// Stand-in for ZBar's ImageScanner (its native library can't load here): decodes the luminance
// plane of a Y800 frame by handing it on to ZXing.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {

	private SymbolSet results = new SymbolSet();

	/**
	 * Every setting is ignored, unlike ZBar, which applies it to later scans.
	 */
	public void setConfig(int symbol, int config, int value) {
	}

	/** Returns the number of codes found in the frame (0 or 1). */
	public int scanImage(Image image) {
		results = new SymbolSet();
		try {
			// The format is never checked, where ZBar returns -1 unless it is Y800 or GREY.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			results.add(new Symbol(result.getText()));
		} catch (Exception e) {
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
