/*
 * Renders kitchen tickets as text drawn with an Android Canvas on white bitmaps 576 dots wide,
 * then turns each bitmap into a one-bit-per-pixel byte stream for a raster printer. Each render
 * method first estimates the bitmap height from its inputs. It then draws from top to bottom,
 * moving a y cursor down after each line, crops the bitmap at the cursor and passes the result to
 * bitmapToEscPosRaster. That conversion marks dark pixels as dots, packs eight pixels per byte and
 * writes the rows in stripes of at most 120, after a leading block of zero bytes. The time and
 * date strings come from PrintFormatter.
 */
package com.sytarex.pos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.sytarex.pos.model.KitchenAdjustmentTicket;
import com.sytarex.pos.model.Order;
import com.sytarex.pos.model.OrderItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class K200WRasterPrinter {

    /**
     * Every bitmap uses this width, so each packed row is 576 / 8 = 72 bytes.
     */
    public static final int PRINTER_WIDTH_DOTS = 576;
    /**
     * Upper bound on rows per stripe. For example, a 300-row image is sent as stripes of 120, 120
     * and 60 rows.
     */
    private static final int MAX_RASTER_STRIPE_HEIGHT = 120;
    /**
     * Number of zero bytes written at the very start of the output, ahead of any image data; the
     * output buffer's initial size allows for them.
     */
    private static final int SYNC_RECOVERY_ZERO_BYTES = 8800;

    /**
     * The order is dereferenced directly, so it must not be null, while its items and note may be
     * null. Both bitmaps are recycled before the bytes are returned, so the caller only receives
     * the byte array.
     */
    public static byte[] renderOrderTicket(Order order) {
        // Height estimate: 320 base, plus 150 per item, plus 45 per combo line, plus 120 for a
        // note. For example, two items, one of them with three combo lines, give 320 + 300 + 135 =
        // 755 rows.
        int estimatedHeight = 320;
        if (order.items != null) {
            for (OrderItem item : order.items) {
                estimatedHeight += 150;
                if (item.comboLines != null) {
                    estimatedHeight += item.comboLines.size() * 45;
                }
            }
        }
        // This test uses isEmpty, but the note is drawn only if trim() leaves text, so a note of
        // only spaces reserves room that stays blank.
        if (order.note != null && !order.note.isEmpty()) {
            estimatedHeight += 120;
        }
        int width = PRINTER_WIDTH_DOTS;
        Bitmap bitmap = Bitmap.createBitmap(width, estimatedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(26f);
        paint.setTextAlign(Paint.Align.CENTER);

        int y = 30;
        canvas.drawText("", width / 2f, y, paint);
        y += 48;

        String tableStr = PrintFormatter.formatKitchenTableTitle(order);
        String timeStr = PrintFormatter.formatVnTimeOnly(order.createdAt);
        // Uses the current time when formatting createdAt gives an empty string.
        if (timeStr.isEmpty()) {
            timeStr = PrintFormatter.getVnTimeOnlyNow();
        }
        String tableName = tableStr + "" + timeStr;
        paint.setTextSize(38f);
        // Shrinks the title one point at a time, starting from 38, until it fits within the width
        // less 24 dots, but never below 26. A title still too wide at 26 is drawn at that size,
        // centred.
        while (paint.measureText(tableName) > width - 24 && paint.getTextSize() > 26f) {
            paint.setTextSize(paint.getTextSize() - 1f);
        }
        canvas.drawText(tableName, width / 2f, y, paint);
        y += 40;

        paint.setTextSize(20f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        String dateStr = PrintFormatter.formatVnDateOnly(order.createdAt);
        canvas.drawText("" + order.id + "" + dateStr, width / 2f, y, paint);
        y += 24;

        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2.5f);
        canvas.drawLine(10, y, width - 10, y, linePaint);
        y += 26;

        if (order.items != null) {
            for (OrderItem item : order.items) {
                // The header was drawn centred, so left alignment is set again for each item.
                paint.setTextAlign(Paint.Align.LEFT);

                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                paint.setTextSize(30f);
                String itemLine = item.quantity + "" + item.name;
                canvas.drawText(itemLine, 16, y, paint);
                y += 36;

                // The option name comes first and the variant is appended after it; either may be
                // absent.
                String variantInfo = "";
                if (item.optionName != null && !item.optionName.isEmpty()) {
                    variantInfo += "" + item.optionName;
                }
                if (item.variant != null && !item.variant.isEmpty()) {
                    variantInfo += (variantInfo.isEmpty() ? "" : "") + item.variant;
                }

                if (!variantInfo.isEmpty()) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                    paint.setTextSize(22f);
                    canvas.drawText("" + variantInfo + "", 24, y, paint);
                    y += 30;
                }

                if (item.comboLines != null && !item.comboLines.isEmpty()) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                    paint.setTextSize(24f);
                    for (String line : item.comboLines) {
                        // A combo line wider than width - 24 is drawn at 21 points, and the saved
                        // size is restored so the next line starts again at 24. There is no
                        // further shrinking below 21.
                        float savedSize = paint.getTextSize();
                        if (paint.measureText("" + line) > width - 24) paint.setTextSize(21f);
                        canvas.drawText("" + line, 24, y, paint);
                        paint.setTextSize(savedSize);
                        y += 32;
                    }
                }

                if (item.note != null && !item.note.trim().isEmpty()) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                    paint.setTextSize(23f);
                    canvas.drawText("" + item.note.trim(), 24, y, paint);
                    y += 32;
                }
                // Fixed gap between items, which is included in the 150-per-item estimate.
                y += 12;
            }
        }

        if (order.note != null && !order.note.trim().isEmpty()) {
            canvas.drawLine(10, y, width - 10, y, linePaint);
            y += 24;
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(24f);
            canvas.drawText("" + order.note.trim(), 16, y, paint);
            y += 34;
        }

        canvas.drawLine(10, y, width - 10, y, linePaint);
        y += 30;

        // Crops at the cursor but never beyond the allocated height, so anything drawn below the
        // estimate is not kept. The floor of 1 keeps createBitmap from receiving a zero height.
        int finalHeight = Math.max(1, Math.min(y, bitmap.getHeight()));
        Bitmap trimmed = Bitmap.createBitmap(bitmap, 0, 0, width, finalHeight);
        byte[] raster = bitmapToEscPosRaster(trimmed);

        // When the crop covers the whole bitmap, createBitmap can return the source object itself,
        // so the identity check stops it being recycled twice.
        if (trimmed != bitmap && !trimmed.isRecycled()) {
            trimmed.recycle();
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return raster;
    }

    /**
     * Returns an empty array when there is no ticket or it has no items; otherwise the layout
     * follows renderOrderTicket, with a header for the adjustment.
     */
    public static byte[] renderKitchenAdjustmentTicket(KitchenAdjustmentTicket ticket) {
        if (ticket == null || ticket.items == null || ticket.items.isEmpty()) {
            return new byte[0];
        }

        // Estimate: 420 base, plus 150 per item, plus 45 per combo line, plus 80 for a reason.
        int estimatedHeight = 420;
        if (ticket.items != null) {
            for (KitchenAdjustmentTicket.KitchenAdjustmentItem item : ticket.items) {
                estimatedHeight += 150;
                if (item.comboLines != null) {
                    estimatedHeight += item.comboLines.size() * 45;
                }
            }
        }
        if (ticket.reason != null && !ticket.reason.isEmpty()) {
            estimatedHeight += 80;
        }
        int width = PRINTER_WIDTH_DOTS;
        Bitmap bitmap = Bitmap.createBitmap(width, estimatedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(26f);
        paint.setTextAlign(Paint.Align.CENTER);

        int y = 32;
        canvas.drawText("", width / 2f, y, paint);
        y += 44;

        paint.setTextSize(40f);
        String tableStr = ticket.tableLabel != null ? ticket.tableLabel.trim().replaceAll("", "").trim() : "";
        if (tableStr.isEmpty() || "".equals(tableStr)) {
            tableStr = "";
        } else {
            tableStr = "" + tableStr.toUpperCase();
        }
        String tableTitle = tableStr;
        // The area name is appended only when the title does not already contain it, compared
        // ignoring case; the comparison uses the area name before trimming.
        if (ticket.areaName != null && !ticket.areaName.trim().isEmpty()
                && !tableTitle.toLowerCase().contains(ticket.areaName.toLowerCase())) {
            tableTitle += ("") + ticket.areaName.trim() + ("");
        }
        canvas.drawText(tableTitle, width / 2f, y, paint);
        y += 40;

        paint.setTextSize(24f);
        String action = "" + (ticket.action != null ? ticket.action.toUpperCase() : "") + "";
        canvas.drawText(action, width / 2f, y, paint);
        y += 34;

        paint.setTextSize(20f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        String orderTimeStr = PrintFormatter.formatVnDateTime(ticket.orderTime);
        String adjustTimeStr = PrintFormatter.formatVnDateTime(ticket.adjustTime);
        canvas.drawText("" + ticket.orderId + "" + orderTimeStr, width / 2f, y, paint);
        y += 26;
        // The adjuster is appended only when adjustedBy is not null.
        canvas.drawText("" + adjustTimeStr + (ticket.adjustedBy != null ? ("" + ticket.adjustedBy) : ""), width / 2f, y, paint);
        y += 24;

        if (ticket.reason != null && !ticket.reason.trim().isEmpty()) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            canvas.drawText("" + ticket.reason.trim(), width / 2f, y, paint);
            y += 24;
        }
        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(3f);
        canvas.drawLine(10, y, width - 10, y, linePaint);
        y += 28;

        if (ticket.items != null) {
            for (KitchenAdjustmentTicket.KitchenAdjustmentItem item : ticket.items) {
                paint.setTextAlign(Paint.Align.LEFT);
                // An item counts as cancelled when it is flagged, when its quantity is zero or
                // less, or when its status equals a fixed value ignoring case.
                boolean isCancelled = item.isCancelled || item.quantity <= 0 || "".equalsIgnoreCase(item.status);
                // Partial only for an adjusted item that is not cancelled and whose quantity
                // dropped. For example, 5 reduced to 3 is partial. An adjusted item whose quantity
                // rose or stayed the same goes to the plain branch.
                boolean isPartial = item.isAdjusted && !isCancelled && item.originalQuantity > item.quantity;

                if (isCancelled) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    paint.setTextSize(30f);
                    // Strike-through is switched off again after the name, because the same paint
                    // draws the lines that follow.
                    paint.setStrikeThruText(true);
                    // Shows the original quantity, or "1" when no positive original is recorded.
                    String origQty = item.originalQuantity > 0 ? String.valueOf(item.originalQuantity) : "1";
                    canvas.drawText(origQty + "" + item.name, 16, y, paint);
                    y += 34;
                    paint.setStrikeThruText(false);

                    paint.setTextSize(24f);
                    canvas.drawText("", 24, y, paint);
                    y += 32;

                    if (item.comboLines != null && !item.comboLines.isEmpty()) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                        paint.setTextSize(24f);
                        paint.setStrikeThruText(true);
                        for (String line : item.comboLines) {
                            float savedSize = paint.getTextSize();
                            if (paint.measureText("" + line) > width - 24) paint.setTextSize(21f);
                            canvas.drawText("" + line, 24, y, paint);
                            paint.setTextSize(savedSize);
                            y += 32;
                        }
                        paint.setStrikeThruText(false);
                    }
                } else if (isPartial) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    paint.setTextSize(28f);
                    paint.setStrikeThruText(false);
                    // Quantity removed, at least 1: an original of 5 now at 3 gives 2.
                    int adj = Math.max(1, item.originalQuantity - item.quantity);
                    canvas.drawText("" + item.name, 16, y, paint);
                    y += 34;

                    paint.setTextSize(24f);
                    canvas.drawText("" + adj + "" + item.originalQuantity + "" + item.quantity + "", 20, y, paint);
                    y += 32;

                    String variantInfo = "";
                    if (item.optionName != null && !item.optionName.isEmpty()) variantInfo += "" + item.optionName;
                    if (item.variant != null && !item.variant.isEmpty()) {
                        variantInfo += (variantInfo.isEmpty() ? "" : "") + item.variant;
                    }
                    if (!variantInfo.isEmpty()) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                        paint.setTextSize(22f);
                        canvas.drawText("" + variantInfo + "", 24, y, paint);
                        y += 30;
                    }

                    if (item.comboLines != null && !item.comboLines.isEmpty()) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                        paint.setTextSize(24f);
                        for (String line : item.comboLines) {
                            float savedSize = paint.getTextSize();
                            if (paint.measureText("" + line) > width - 24) paint.setTextSize(21f);
                            canvas.drawText("" + line, 24, y, paint);
                            paint.setTextSize(savedSize);
                            y += 32;
                        }
                    }
                } else {
                    // Plain branch: the item is printed with its current quantity and without
                    // strike-through.
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    paint.setTextSize(28f);
                    paint.setStrikeThruText(false);
                    String itemLine = item.quantity + "" + item.name;
                    canvas.drawText(itemLine, 16, y, paint);
                    y += 34;

                    String variantInfo = "";
                    if (item.optionName != null && !item.optionName.isEmpty()) variantInfo += "" + item.optionName;
                    if (item.variant != null && !item.variant.isEmpty()) {
                        variantInfo += (variantInfo.isEmpty() ? "" : "") + item.variant;
                    }
                    if (!variantInfo.isEmpty()) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                        paint.setTextSize(22f);
                        canvas.drawText("" + variantInfo + "", 24, y, paint);
                        y += 30;
                    }

                    if (item.comboLines != null && !item.comboLines.isEmpty()) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                        paint.setTextSize(24f);
                        for (String line : item.comboLines) {
                            float savedSize = paint.getTextSize();
                            if (paint.measureText("" + line) > width - 24) paint.setTextSize(21f);
                            canvas.drawText("" + line, 24, y, paint);
                            paint.setTextSize(savedSize);
                            y += 32;
                        }
                    }
                }

                if (item.note != null && !item.note.trim().isEmpty()) {
                    // Cleared again here so that a note under a cancelled item is never struck
                    // through.
                    paint.setStrikeThruText(false);
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                    paint.setTextSize(22f);
                    canvas.drawText("" + item.note.trim(), 24, y, paint);
                    y += 30;
                }
                y += 10;
            }
        }

        canvas.drawLine(10, y, width - 10, y, linePaint);
        y += 28;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(21f);
        paint.setStrikeThruText(false);
        canvas.drawText("", width / 2f, y, paint);
        y += 26;
        canvas.drawText("", width / 2f, y, paint);
        y += 32;

        canvas.drawLine(10, y, width - 10, y, linePaint);
        y += 26;

        // The cursor starts at 32 and only grows, so the height is always positive without a
        // floor.
        int finalHeight = Math.min(y, bitmap.getHeight());
        Bitmap trimmed = Bitmap.createBitmap(bitmap, 0, 0, width, finalHeight);
        return bitmapToEscPosRaster(trimmed);
    }

    /**
     * Uses a fixed 300-row bitmap whatever the input. The cursor ends at 35 + 45 + 40 + 35 + 40 +
     * 32 + 35 + 20 = 282, so the crop is 282 rows.
     */
    public static byte[] renderCancelTicket(String tableLabel, String itemName, int quantity, String action, String reason) {
        int width = PRINTER_WIDTH_DOTS;
        int estimatedHeight = 300;
        Bitmap bitmap = Bitmap.createBitmap(width, estimatedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(30f);
        paint.setTextAlign(Paint.Align.CENTER);

        int y = 35;
        canvas.drawText("", width / 2f, y, paint);
        y += 45;

        paint.setTextSize(40f);
        String tableStr = tableLabel != null ? tableLabel.trim().replaceAll("", "").trim() : "";
        if (!tableStr.isEmpty() && !"".equals(tableStr)) {
            tableStr = "" + tableStr.toUpperCase();
        } else {
            tableStr = "";
        }
        canvas.drawText(tableStr, width / 2f, y, paint);
        y += 40;

        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(3f);
        canvas.drawLine(10, y, width - 10, y, linePaint);
        y += 35;

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(32f);
        String mainItem = "" + quantity + "" + itemName;
        canvas.drawText(mainItem, 20, y, paint);
        y += 40;

        paint.setTextSize(24f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        canvas.drawText("" + (action != null && !action.isEmpty() ? action : ""), 20, y, paint);
        y += 32;

        // The timestamp is the current time, not a time passed in by the caller.
        String timeStr = PrintFormatter.getVnTimeNow();
        canvas.drawText("" + timeStr + (reason != null && !reason.isEmpty() ? ("" + reason) : ""), 20, y, paint);
        y += 35;

        canvas.drawLine(10, y, width - 10, y, linePaint);
        y += 20;

        int finalHeight = Math.max(1, Math.min(y, bitmap.getHeight()));
        Bitmap trimmed = Bitmap.createBitmap(bitmap, 0, 0, width, finalHeight);
        byte[] raster = bitmapToEscPosRaster(trimmed);
        if (trimmed != bitmap && !trimmed.isRecycled()) {
            trimmed.recycle();
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return raster;
    }

    /**
     * Accepts any width; a row whose width is not a multiple of 8 is padded with blank bits in its
     * last byte. Reads all pixels into one int array, row after row.
     */
    public static byte[] bitmapToEscPosRaster(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: 576 gives 72, and 577 gives 73.
        int bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Initial capacity is the image bytes plus the zero block plus 256 spare bytes, so for the
        // usual image size no reallocation is needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytesPerRow * height + SYNC_RECOVERY_ZERO_BYTES + 256);
        // write(byte[]) is inherited from OutputStream and declares IOException, which is why the
        // writes sit inside a try.
        try {
            out.write(new byte[SYNC_RECOVERY_ZERO_BYTES]);

            out.write(new byte[]{24});
            out.write(new byte[]{});

            // Splits the bytes per row into a low and a high byte: 72 gives 72 and 0, and 300
            // gives 44 and 1.
            int xL = bytesPerRow & 0xFF;
            int xH = (bytesPerRow >> 8) & 0xFF;

            int pos = 0;
            while (pos < height) {
                // The last stripe takes the rows that are left: 282 rows become 120, 120 and 42.
                int stripeHeight = Math.min(MAX_RASTER_STRIPE_HEIGHT, height - pos);
                out.write(new byte[]{});

                for (int row = pos; row < pos + stripeHeight; row++) {
                    int rowOffset = row * width;
                    // Each output byte holds 8 horizontal pixels, with the leftmost pixel in bit
                    // 7.
                    for (int b = 0; b < bytesPerRow; b++) {
                        int byteValue = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            int x = b * 8 + bit;
                            // Bit positions past the width stay 0, so the padding prints nothing.
                            if (x < width) {
                                int pixel = pixels[x + rowOffset];
                                // Alpha is ignored; the render methods fill the canvas with white
                                // first, so every pixel is opaque.
                                int r = (pixel >> 16) & 0xFF;
                                int g = (pixel >> 8) & 0xFF;
                                int bb = pixel & 0xFF;
                                // Perceived luminance; darker pixels become printed dots
                                int gray = (299 * r + 587 * g + 114 * bb) / 1000;
                                // Threshold 160: pure red (255, 0, 0) gives 76 and prints a dot,
                                // while a light anti-aliased edge at gray 180 stays blank.
                                if (gray < 160) {
                                    byteValue |= (1 << (7 - bit));
                                }
                            }
                        }
                        out.write(byteValue);
                    }
                }
                // Moves on by a full stripe; on the last stripe this goes past the height, which
                // ends the loop.
                pos += MAX_RASTER_STRIPE_HEIGHT;
            }

            out.write(new byte[]{});
            out.write(new byte[]{});
        } catch (IOException ignored) {
        }
        return out.toByteArray();
    }
}
