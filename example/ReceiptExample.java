import android.graphics.Bitmap;
import android.graphics.Color;

import com.cydalin.CydaLin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README example: prints a short receipt on the printer at -Dprinter=IP:PORT and shows each
 * call's result. Run under Robolectric as the Android host:
 * mvn -B -q -Pexample test -Dprinter=127.0.0.1:9100
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

	/**
	 * The call name is padded to 28 characters so the results line up in one column.
	 */
	private static void show(String call, int result) {
		System.out.printf("%-28s %d%n", call, result);
	}

	@Test
	public void printReceipt() {
		CydaLin printer = new CydaLin();
		show("Prn_Connect", printer.Prn_Connect(System.getProperty("printer", "127.0.0.1:9100"), null));
		show("Prn_PrinterInit", printer.Prn_PrinterInit());
		show("Prn_SetAlignment(1)", printer.Prn_SetAlignment(1));
		show("Prn_PrintText", printer.Prn_PrintText("CydaLin Cafe\n", 0, 1, 1));
		show("Prn_SetAlignment(0)", printer.Prn_SetAlignment(0));
		show("Prn_PrintString", printer.Prn_PrintString("Coffee            2.50\nTotal             2.50\n"));
		show("Prn_PrintBarcode(EAN13)", printer.Prn_PrintBarcode("400638133393", 67, 2, 60, 2));
		show("Prn_PrintQRCode", printer.Prn_PrintQRCode(6, "https://example.com/receipt/42"));

		Bitmap logo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		// A pixel is black when its squared distance from (32,16) is under 196, drawing a filled
		// circle; (32,16) gives 0 and is black, and (0,0) gives 1280 and is white.
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 64; x++)
				logo.setPixel(x, y, (x - 32) * (x - 32) + (y - 16) * (y - 16) < 14 * 14 ? Color.BLACK : Color.WHITE);
		show("Prn_PrintBitmap", printer.Prn_PrintBitmap(logo, 0));

		show("Prn_LineFeed(3)", printer.Prn_LineFeed(3));
		show("Prn_CutPaper", printer.Prn_CutPaper());
		show("Prn_Status", printer.Prn_Status());
		// %x prints negative error codes in two's complement, so -3 shows as 0xfffffffd.
		System.out.printf("%-28s 0x%x%n", "Prn_PowerStatus", printer.Prn_PowerStatus());
		show("Prn_Disconnect", printer.Prn_Disconnect());
	}
}
