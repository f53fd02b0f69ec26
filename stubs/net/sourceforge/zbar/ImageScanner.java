// Stand-in for ZBar's ImageScanner: decodes the frame's luminance with ZXing instead of ZBar's
// native code. Densities have no ZXing counterpart; ENABLE 0 turns scanning off.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

public class ImageScanner {
    private boolean enabled = true;
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
        // Symbology is ignored: ENABLE with 0 stops all decoding, where ZBar turns off only the
        // symbology named.
        if (config == Config.ENABLE) {
            enabled = value != 0;
        }
    }

    // Returns how many symbols the image holds.
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (!enabled) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
                image.height, 0, 0, image.width, image.height, false);
        try {
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                results.add(new Symbol(r.getText()));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
