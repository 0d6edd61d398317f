/*
 * Static helpers for Brazilian Portuguese formatting of money, dates and times, for moving bitmaps
 * to and from Base64 text or PNG bytes, for parsing date and money strings, for loading a gallery
 * image from a URI, and for placing a native ad inside a card. The helpers share no state: each
 * call builds its own formatter or stream. The one dependency between them is that converteMoeda
 * calls trocaVirgulaPonto to turn a Brazilian-style amount into a form Double can parse.
 */
package br.com.melbetor.dr.remedio.activity.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    /**
     * Output always has exactly two decimals with a comma, e.g. "3.5" gives "3,50" and null or
     * blank gives "0,00". Input without a dot is read as whole cents, so "12345" gives "123,45".
     * Non-numeric input throws NumberFormatException.
     */
    public static String formataMoeda(String moedaSemFormato) {

        // The pt-BR instance groups thousands with "." and separates decimals with ",", so
        // 12345.67 prints as "12.345,67".
        NumberFormat formato = NumberFormat.getInstance(new Locale("pt", "br"));
        formato.setMaximumFractionDigits(2);
        formato.setMinimumFractionDigits(2);
        Double dMoeda;
        String moedaFinal;

        if (moedaSemFormato == null || moedaSemFormato.trim().equals("")) {
            dMoeda = new Double(0);
            moedaFinal = formato.format(dMoeda);
        } else {
            if(moedaSemFormato.contains(".")) {
                dMoeda = new Double(moedaSemFormato);
                moedaFinal = formato.format(dMoeda);
            } else {
                // Sem ponto: os dois ultimos digitos sao os centavos
                Long iMoeda = new Long(moedaSemFormato);

                // Left-pads short inputs so the two substrings below never cut past the start,
                // e.g. "5" becomes "0005", split into "00" and "05", giving 0.05 and then "0,05".
                if (moedaSemFormato.length() < 4) {
                    moedaSemFormato = String.format("%04d", iMoeda);
                }

                String parteInteira = moedaSemFormato.substring(0, moedaSemFormato.length() - 2);
                String parteDecimal = moedaSemFormato.substring(moedaSemFormato.length() - 2, moedaSemFormato.length());

                dMoeda = new Double(parteInteira + "." + parteDecimal);
                moedaFinal = formato.format(dMoeda);
            }
        }

        return moedaFinal;
    }


    public static String formatarData(Date data, String formato) {
        SimpleDateFormat formatter = new SimpleDateFormat(formato, new Locale("pt", "BR"));
        // A null date yields an empty string rather than an exception.
        return data == null ? "" : formatter.format(data);
    }

    public static String formatarDataDetalhada(Date data) {
        // Prints the day, the full Portuguese month name and the year, joined by the quoted
        // literal "de".
        SimpleDateFormat formatter = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("pt", "BR"));
        return data == null ? "" : formatter.format(data);
    }

    public static String formatarHora(Date data, String formato) {
        SimpleDateFormat formatter = new SimpleDateFormat(formato, new Locale("pt", "BR"));
        return data == null ? "" : formatter.format(data);
    }

    public static String BitmapToBase64(Bitmap image, Bitmap.CompressFormat tipo, int qualidade){
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(tipo, qualidade, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap StringBase64ToBitmap(String imagem) {

        // Expects text in the shape BitmapToBase64 produces; decodeByteArray returns null if the
        // bytes are not a decodable image.
        byte[] decodedString = Base64.decode(imagem, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

    }

    /**
     * Decodes an image picked from the gallery from the file path that the MediaStore DATA column
     * gives for its URI, or through the URI itself when the provider gives no readable path. Null
     * when neither can be decoded.
     */
    public static Bitmap decodificarImagem(Context context, Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        // On an empty cursor this returns false, so the getCount check below keeps getString from
        // being called with no row.
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String caminho = cursor.getCount() > 0 ? cursor.getString(columnIndex) : null;
        cursor.close();

        // A path from the DATA column may be null or unreadable; in either case the code falls
        // through to reading the URI's stream.
        Bitmap imagem = caminho != null ? BitmapFactory.decodeFile(caminho) : null;
        if (imagem == null) {
            // Try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream entrada = context.getContentResolver().openInputStream(uri)) {
                imagem = BitmapFactory.decodeStream(entrada);
            } catch (IOException e) {
                // An IOException while opening or closing the stream makes the whole method return
                // null.
                return null;
            }
        }
        return imagem;
    }

    public static byte[] BitmapToByte(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so these bytes keep the full image at the cost of size.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static Date converterParaDate(String data, String fmtIn){
        // No locale is given, so month and day names in the pattern use the device default locale.
        java.text.SimpleDateFormat fmtInFormat = new java.text.SimpleDateFormat(fmtIn);
        Date dt = null;
        try{
            dt = fmtInFormat.parse(data);
        }catch(Exception e){}
        return dt;
    }

    public static Double converteMoeda (String valor){
        Double retorno = null;
        if(valor != null){
            // E.g. "1.234,56" becomes "1234.56" and then 1234.56. Null input returns null;
            // malformed text throws NumberFormatException.
            retorno = Double.parseDouble(trocaVirgulaPonto(valor));
        }
        return retorno;
    }

    public static String trocaVirgulaPonto(String valor){

        // Dots are removed first as thousands separators; doing the comma replacement first would
        // create a decimal point that this line would then delete.
        valor = valor.replace(".","");
        valor = valor.replace(",",".");

        return valor;
    }

    public static void addAnuncio(Context context, CardView cardView, AdSize adSize, int id_banner) {

        NativeExpressAdView adView = new NativeExpressAdView(context);
        // id_banner is a string resource id whose value is the ad unit id.
        adView.setAdUnitId(context.getString(id_banner));
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Clearing the card first means calling this again replaces the ad instead of stacking a
        // second view.
        cardView.removeAllViews();
        if(adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeAllViews();
        }
        cardView.addView(adView);

    }

}
