/*
 * Fetches the work orders for one id in the background, stores them locally and then starts a
 * movement upload for each id held in the shared Tools.listTrasp list. The order is fixed by
 * AsyncTask: onPreExecute shows a blocking progress dialog, doInBackground runs newWay, pauses,
 * then runs sendNewJSONS, and onPostExecute starts the backup send, closes the dialog and reports
 * to the optional FinishAsync listener. newWay gets its JSON either from the server URL built from
 * the property file or, for three reserved ids, from strings embedded in the code. The list in
 * Tools.listTrasp is static state read both by sendNewJSONS and by the final trasfer callback.
 */
package com.valderix.ws_calls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.thread.SendMovements;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Runs once per instance, as every AsyncTask does; a new instance is needed for each fetch, and
 * the listener has to be set with setFinishAsync before execute so that the background step can
 * see it.
 */
public class WsGetWorkOrders extends AsyncTask<Void, Void, Void> {

    /**
     * Callbacks to the caller. alreadyStarted is called from the background thread when orders are
     * saved, while isFinished and trasfer are called on the UI thread in onPostExecute.
     */
    public interface FinishAsync{
        public void isFinished(boolean isFinished);
        public void alreadyStarted();
        public void trasfer(List<String> listIds);
    }

    private short code = 0;
    private String id;
    /**
     * Used for resources, the property file, the database, the progress dialog and the started
     * threads, so it has to be able to show a dialog, such as an Activity.
     */
    private Context c;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; it stays null if the task is never
     * executed.
     */
    private AlertDialog dial;
    /**
     * Optional; while it is null, every callback below is skipped.
     */
    private FinishAsync fAsync;
    /**
     * The id is sent to the server as the request value, unless it is one of the reserved ids
     * checked in newWay.
     */
    public WsGetWorkOrders(Context c, String id){
        this.c = c;
        this.id = id;
    }
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before any background work, so the dialog is visible while the
        // orders are fetched and saved.
        dial = new ProgressDialog(c);
        dial.setMessage(Tools.getStringResources(c, R.string.searching_orders));
        // Not cancelable, so the user can't close it with the back key; only onPostExecute closes
        // it.
        dial.setCancelable(false);
        // Any exception thrown by show is ignored, so the task goes on without a visible dialog
        // instead of failing.
        try{dial.show();}catch(Exception e){}
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Fetching and saving comes first, so the uploads started by sendNewJSONS run after the
        // local orders have been written.
        newWay();
        // Pauses for 100 ms between the two steps; an interruption during the pause is ignored and
        // the task continues.
        try{Thread.sleep(100);}catch(Exception e){}
        sendNewJSONS();
        return null;
    }

    /**
     * Replaces any earlier listener; passing null turns off all callbacks.
     */
    public void setFinishAsync(FinishAsync fAsync){
        Log.e("WsGetWO", "Setting fAsync");
        this.fAsync = fAsync;
    }

    /**
     * Every failure inside, such as a null id, a network or parse error, or a failed save, is
     * caught at the end and only printed, so doInBackground always goes on to sendNewJSONS.
     */
    private void newWay(){
        try {
            // The three embedded strings have the same shape as a server reply, an object with a
            // response field and a data array of orders, and all three are built on every call
            // even though each is read only for the reserved ids.
            String fakeJson = "{\"response\":\"ok\",\"data\":[{\"workorderStatus\":\"3\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.657155,-103.397686\",\"loadingAddress\":\"Calle Ejemplo 100\",\"qrorigin\":\"35511112201717122017\",\"pickupTime\":\"1513058400\",\"locationUnloadingType\":\"21.8955241,-102.2849024\",\"unloadingAddress\":\"Avenida Muestra S\\/N, Barrio Centro\",\"qrdestination\":\"35571112201717122017\",\"deliveryTime\":\"1513004400\",\"idc\":\"82923\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"261 WU2\",\"code\":\"PL-CZ-041\"}],\"orderInfo\":{\"so\":\"pbaAgsIda\",\"po\":\"pbaAgsIda\",\"loading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"unloading\":\"Fletes_Demo_Mx, Tres Centurias, Aguascalientes\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"3\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.657155,-103.397686\",\"loadingAddress\":\"Calle Ejemplo 100\",\"qrorigin\":\"35511112201717122017\",\"pickupTime\":\"1513058400\",\"locationUnloadingType\":\"21.8955241,-102.2849024\",\"unloadingAddress\":\"Avenida Muestra S\\/N, Barrio Centro\",\"qrdestination\":\"35571112201717122017\",\"deliveryTime\":\"1513004400\",\"idc\":\"82924\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"021WT7\",\"code\":\"PL-CZ-042\"}],\"orderInfo\":{\"so\":\"pbaAgsIda\",\"po\":\"pbaAgsIda\",\"loading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"unloading\":\"Fletes_Demo_Mx, Tres Centurias, Aguascalientes\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"3\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"21.8955241,-102.2849024\",\"loadingAddress\":\"Avenida Muestra S\\/N, Barrio Centro\",\"qrorigin\":\"35571112201717122017\",\"pickupTime\":\"1512972000\",\"locationUnloadingType\":\"20.657155,-103.397686\",\"unloadingAddress\":\"Calle Ejemplo 100\",\"qrdestination\":\"35511112201717122017\",\"deliveryTime\":\"1512972000\",\"idc\":\"82929\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"261 WU2\",\"code\":\"PL-CZ-041\"}],\"orderInfo\":{\"so\":\"pbaagsvta\",\"po\":\"pbaagsvta\",\"loading\":\"Fletes_Demo_Mx, Tres Centurias, Aguascalientes\",\"unloading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"3\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"21.8955241,-102.2849024\",\"loadingAddress\":\"Avenida Muestra S\\/N, Barrio Centro\",\"qrorigin\":\"35571112201717122017\",\"pickupTime\":\"1512972000\",\"locationUnloadingType\":\"20.657155,-103.397686\",\"unloadingAddress\":\"Calle Ejemplo 100\",\"qrdestination\":\"35511112201717122017\",\"deliveryTime\":\"1512972000\",\"idc\":\"82930\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"021WT7\",\"code\":\"PL-CZ-042\"}],\"orderInfo\":{\"so\":\"pbaagsvta\",\"po\":\"pbaagsvta\",\"loading\":\"Fletes_Demo_Mx, Tres Centurias, Aguascalientes\",\"unloading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"3\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.657155,-103.397686\",\"loadingAddress\":\"Calle Ejemplo 100\",\"qrorigin\":\"35512512201731122017\",\"pickupTime\":\"1514527200\",\"locationUnloadingType\":\"20.666878,-103.368578\",\"unloadingAddress\":\"Calle Ejemplo 100\",\"qrdestination\":\"35542512201731122017\",\"deliveryTime\":\"1514354400\",\"idc\":\"97542\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"261 WU2\",\"code\":\"PL-CZ-041\"}],\"orderInfo\":{\"so\":\"pruebasusuario\",\"po\":\"pruebasusuario\",\"loading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"unloading\":\"Fletes_Demo_Mx, NI\\u00d1OS HEROES, Zapopan\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"3\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.657155,-103.397686\",\"loadingAddress\":\"Calle Ejemplo 100\",\"qrorigin\":\"35512512201731122017\",\"pickupTime\":\"1514527200\",\"locationUnloadingType\":\"20.666878,-103.368578\",\"unloadingAddress\":\"Calle Ejemplo 100\",\"qrdestination\":\"35542512201731122017\",\"deliveryTime\":\"1514354400\",\"idc\":\"97543\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"021WT7\",\"code\":\"PL-CZ-042\"}],\"orderInfo\":{\"so\":\"pruebasusuario\",\"po\":\"pruebasusuario\",\"loading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"unloading\":\"Fletes_Demo_Mx, NI\\u00d1OS HEROES, Zapopan\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"2\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.66547,-103.349352\",\"loadingAddress\":\"Paseo Ficticio SN\",\"qrorigin\":\"35521501201821012018\",\"pickupTime\":\"1516082400\",\"locationUnloadingType\":\"20.657155,-103.397686\",\"unloadingAddress\":\"Calle Ejemplo 100\",\"qrdestination\":\"35511501201821012018\",\"deliveryTime\":\"1516082400\",\"idc\":\"130568\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"261 WU2\",\"code\":\"PL-CZ-041\"}],\"orderInfo\":{\"so\":\"IDA1sabado\",\"po\":\"IDA1sabado\",\"loading\":\"Fletes_Demo_Mx, TEATRO DIANA, Tlajomulco de Z\\u00fa\\u00f1iga\",\"unloading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"2\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.66547,-103.349352\",\"loadingAddress\":\"Paseo Ficticio SN\",\"qrorigin\":\"35521501201821012018\",\"pickupTime\":\"1516082400\",\"locationUnloadingType\":\"20.657155,-103.397686\",\"unloadingAddress\":\"Calle Ejemplo 100\",\"qrdestination\":\"35511501201821012018\",\"deliveryTime\":\"1516082400\",\"idc\":\"130569\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"021WT7\",\"code\":\"PL-CZ-042\"}],\"orderInfo\":{\"so\":\"ida2sabado\",\"po\":\"ida2sabado\",\"loading\":\"Fletes_Demo_Mx, TEATRO DIANA, Tlajomulco de Z\\u00fa\\u00f1iga\",\"unloading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"2\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.657155,-103.397686\",\"loadingAddress\":\"Calle Ejemplo 100\",\"qrorigin\":\"35511501201821012018\",\"pickupTime\":\"1516082400\",\"locationUnloadingType\":\"20.66547,-103.349352\",\"unloadingAddress\":\"Paseo Ficticio SN\",\"qrdestination\":\"35521501201821012018\",\"deliveryTime\":\"1516082400\",\"idc\":\"130570\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"261 WU2\",\"code\":\"PL-CZ-041\"}],\"orderInfo\":{\"so\":\"vta1sabado\",\"po\":\"vta1sabado\",\"loading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"unloading\":\"Fletes_Demo_Mx, TEATRO DIANA, Tlajomulco de Z\\u00fa\\u00f1iga\",\"km\":\"0\",\"time\":\"0\"}},{\"workorderStatus\":\"2\",\"truckType\":\"KENWORTH\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletes_Demo_Mx\",\"loadingType\":[],\"locationLoadingType\":\"20.657155,-103.397686\",\"loadingAddress\":\"Calle Ejemplo 100\",\"qrorigin\":\"35511501201821012018\",\"pickupTime\":\"1516082400\",\"locationUnloadingType\":\"20.66547,-103.349352\",\"unloadingAddress\":\"Paseo Ficticio SN\",\"qrdestination\":\"35521501201821012018\",\"deliveryTime\":\"1516082400\",\"idc\":\"130571\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"039 EG8\",\"code\":\"217\"},{\"tipo\":\"PLATFORM 40\\\"\",\"plates\":\"021WT7\",\"code\":\"PL-CZ-042\"}],\"orderInfo\":{\"so\":\"vta2sabado\",\"po\":\"vta2sabado\",\"loading\":\"Fletes_Demo_Mx, IJALTI, Zapopan\",\"unloading\":\"Fletes_Demo_Mx, TEATRO DIANA, Tlajomulco de Z\\u00fa\\u00f1iga\",\"km\":\"0\",\"time\":\"0\"}}]}";
            String fakeJsonC = "{\"response\":\"ok\",\"data\":[{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Cliente_Demo\",\"loadingType\":[],\"locationLoadingType\":\"19.44042124,-99.18911934\",\"loadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrorigin\":\"30910201715102017\",\"pickupTime\":\"1507662000\",\"locationUnloadingType\":\"19.7325042464511,-99.2069614956895\",\"unloadingAddress\":\"Avenida Demo #10, Col. Norte\",\"qrdestination\":\"6090910201715102017\",\"deliveryTime\":\"1507662000\",\"idc\":\"17609\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"79UA1U\",\"code\":\"4152\"}],\"orderInfo\":{\"so\":\"10789944\",\"po\":\"10789944\",\"loading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\",\"unloading\":\"Cliente_Demo, SODISA, Tepotzotl\\u00e1n\"}},{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Cliente_Demo\",\"loadingType\":[],\"locationLoadingType\":\"19.44042124,-99.18911934\",\"loadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrorigin\":\"30910201715102017\",\"pickupTime\":\"1507662000\",\"locationUnloadingType\":\"19.7325042464511,-99.2069614956895\",\"unloadingAddress\":\"Avenida Demo #10, Col. Norte\",\"qrdestination\":\"6090910201715102017\",\"deliveryTime\":\"1507662000\",\"idc\":\"17610\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"86UA1A\\u00a0\",\"code\":\"4159\"}],\"orderInfo\":{\"so\":\"10789944\",\"po\":\"10789944\",\"loading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\",\"unloading\":\"Cliente_Demo, SODISA, Tepotzotl\\u00e1n\"}},{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Cliente_Demo\",\"loadingType\":[],\"locationLoadingType\":\"19.52603,-99.055345\",\"loadingAddress\":\"Bodega Demo, Av. Ficticia 50, Col. Sur\",\"qrorigin\":\"750910201715102017\",\"pickupTime\":\"1507698000\",\"locationUnloadingType\":\"19.44042124,-99.18911934\",\"unloadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrdestination\":\"30910201715102017\",\"deliveryTime\":\"1507698000\",\"idc\":\"17717\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"79UA1U\",\"code\":\"4152\"}],\"orderInfo\":{\"so\":\"10792012\",\"po\":\"10792012\",\"loading\":\"Cliente_Demo, FF00 SN CRISTOBAL, Ecatepec de Morelos\",\"unloading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\"}},{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Cliente_Demo\",\"loadingType\":[],\"locationLoadingType\":\"19.52603,-99.055345\",\"loadingAddress\":\"Bodega Demo, Av. Ficticia 50, Col. Sur\",\"qrorigin\":\"750910201715102017\",\"pickupTime\":\"1507698000\",\"locationUnloadingType\":\"19.44042124,-99.18911934\",\"unloadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrdestination\":\"30910201715102017\",\"deliveryTime\":\"1507698000\",\"idc\":\"17718\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"86UA1A\\u00a0\",\"code\":\"4159\"}],\"orderInfo\":{\"so\":\"10792012\",\"po\":\"10792012\",\"loading\":\"Cliente_Demo, FF00 SN CRISTOBAL, Ecatepec de Morelos\",\"unloading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\"}}]}";
            String fakeJsonG = "{\"response\":\"ok\",\"data\":[{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletesdemo\",\"loadingType\":[],\"locationLoadingType\":\"19.44042124,-99.18911934\",\"loadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrorigin\":\"30910201715102017\",\"pickupTime\":\"1507662000\",\"locationUnloadingType\":\"19.7325042464511,-99.2069614956895\",\"unloadingAddress\":\"Avenida Demo #10, Col. Norte\",\"qrdestination\":\"6090910201715102017\",\"deliveryTime\":\"1507662000\",\"idc\":\"17609\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"79UA1U\",\"code\":\"4152\"}],\"orderInfo\":{\"so\":\"10789944\",\"po\":\"10789944\",\"loading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\",\"unloading\":\"Cliente_Demo, SODISA, Tepotzotl\\u00e1n\"}},{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletesdemo\",\"loadingType\":[],\"locationLoadingType\":\"19.44042124,-99.18911934\",\"loadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrorigin\":\"30910201715102017\",\"pickupTime\":\"1507662000\",\"locationUnloadingType\":\"19.7325042464511,-99.2069614956895\",\"unloadingAddress\":\"Avenida Demo #10, Col. Norte\",\"qrdestination\":\"6090910201715102017\",\"deliveryTime\":\"1507662000\",\"idc\":\"17610\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"86UA1A\\u00a0\",\"code\":\"4159\"}],\"orderInfo\":{\"so\":\"10789944\",\"po\":\"10789944\",\"loading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\",\"unloading\":\"Cliente_Demo, SODISA, Tepotzotl\\u00e1n\"}},{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletesdemo\",\"loadingType\":[],\"locationLoadingType\":\"19.52603,-99.055345\",\"loadingAddress\":\"Bodega Demo, Av. Ficticia 50, Col. Sur\",\"qrorigin\":\"750910201715102017\",\"pickupTime\":\"1507698000\",\"locationUnloadingType\":\"19.44042124,-99.18911934\",\"unloadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrdestination\":\"30910201715102017\",\"deliveryTime\":\"1507698000\",\"idc\":\"17717\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"79UA1U\",\"code\":\"4152\"}],\"orderInfo\":{\"so\":\"10792012\",\"po\":\"10792012\",\"loading\":\"Cliente_Demo, FF00 SN CRISTOBAL, Ecatepec de Morelos\",\"unloading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\"}},{\"workorderStatus\":\"0\",\"truckType\":\"1\",\"truckTypeLoad\":\"1\",\"inbound\":\"nat\",\"inboundType\":\"2\",\"contracterName\":\"Fletesdemo\",\"loadingType\":[],\"locationLoadingType\":\"19.52603,-99.055345\",\"loadingAddress\":\"Bodega Demo, Av. Ficticia 50, Col. Sur\",\"qrorigin\":\"750910201715102017\",\"pickupTime\":\"1507698000\",\"locationUnloadingType\":\"19.44042124,-99.18911934\",\"unloadingAddress\":\"Calle Prueba 200. Col. Centro. D.F. \",\"qrdestination\":\"30910201715102017\",\"deliveryTime\":\"1507698000\",\"idc\":\"17718\",\"vehicleInfo\":[{\"tipo\":\"KENWORTH\",\"plates\":\"88AF9F\",\"code\":\"TZ-359\"},{\"tipo\":\"PALLET\",\"plates\":\"86UA1A\\u00a0\",\"code\":\"4159\"}],\"orderInfo\":{\"so\":\"10792012\",\"po\":\"10792012\",\"loading\":\"Cliente_Demo, FF00 SN CRISTOBAL, Ecatepec de Morelos\",\"unloading\":\"Cliente_Demo, 2CMM, Miguel Hidalgo\"}}]}";
            // id must not be null: the equals calls below would throw, and the catch would end
            // newWay with nothing saved.
            Log.e("WsGetWo", "ID: " + id);
            String response;
            // The comparison is case-sensitive, so only these three exact spellings skip the
            // server; an id such as DEBUG is sent to the server like any other.
            if (!id.equals("debug") && !id.equals("Debug") && !id.equals("Debug2")) {
                //Normal
                Properties p = Tools.getPropertyFile(c);
                // The map is used twice: first as the fields of the JSON request and then as the
                // form parameters of the HTTP call.
                HashMap<String, String> params = new HashMap<>();
                // The key of the single field is read from the property file under ID, and its
                // value is the id given to the constructor.
                params.put(p.getProperty("ID"), id);
                JSONObject json = Tools.getJsonFormatRequest(params);
                // Clearing matters: without it the raw id field would also be sent as a form
                // parameter beside the JSON.
                params.clear();
                // The whole JSON object goes as text in one parameter named request.
                params.put("request", json + "");
                // The endpoint is the plain concatenation of the URL_ALL and ORDERS properties, so
                // any separator between them has to be inside the property values.
                response = Tools.connectToUrl(p.getProperty("URL_ALL") + p.getProperty("ORDERS"), params, true, false);
                // Logs the reply and the request parameters, which include the id.
                Log.e("WsCallLogin", "Response: " + response + "\nParams:" + params);
            }else{
                // Debug ids use canned responses instead of the server
                if(id.equals("Debug")){
                    response = fakeJsonC;
                }else if(id.equals("Debug2")){
                    // The exact id Debug2 takes the third embedded string.
                    response = fakeJsonG;
                }else{
                    // Only the lowercase id debug reaches this branch, since the other two
                    // spellings were handled above.
                    response = fakeJson;
                }
            }
            Log.e("WsgetWorkOrders", "ID: " + id + " Response: " + response);
            // Pulls out the data part of the reply; when it is null, nothing is saved and no
            // callback fires here.
            String data = Tools.getResponsePayLoad(response, "data");
            boolean res = false;
            if (data != null) {
                // The result is true only when the save succeeded, and only then is alreadyStarted
                // called.
                res = Tools.saveOrders(c, data, false);
                if (res) {
                    if (fAsync != null) {
                        // This runs on the background thread, so any work that touches views in
                        // the listener has to be posted to the UI thread.
                        fAsync.alreadyStarted();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onPostExecute(Void aVoid) {
        // The backup send starts every time, even when no orders were fetched.
        Tools.startSendBackup(c, false, null);
        // The null and isShowing checks cover a dialog that was never shown, and any exception
        // from dismiss, for example when the window has already gone, is ignored.
        try{if(dial != null && dial.isShowing()){dial.dismiss();}}catch(Exception e){}
        Log.e("WsGetWO", "Fasync: " + fAsync);
        if (fAsync != null) {
            // Always passes true; whether orders were actually saved is reported only through
            // alreadyStarted.
            fAsync.isFinished(true);
            // Hands over the same static list that sendNewJSONS has just read, so the listener
            // sees the ids for which uploads were started, or null if the list was never set.
            fAsync.trasfer(Tools.listTrasp);
        }
        super.onPostExecute(aVoid);
    }

    /**
     * For each id in Tools.listTrasp, finds its idc in the local data table and starts a
     * SendMovements thread for that idc; ids with no matching row are skipped.
     */
    private void sendNewJSONS(){
        // Takes the static list by reference, so this method and the trasfer callback both read
        // whatever the list holds at that moment.
        List<String> lists = Tools.listTrasp;
        // A null or empty list leaves the database closed and starts no threads.
        if(lists != null && lists.size() > 0){
            SQLiteDatabase db = ToolsDataBase.initDbRead(c);
            for(String item : lists){
                // The id is passed as a bound argument instead of being joined into the SQL text.
                // Only the first matching row is used, so each id starts at most one thread.
                Cursor cs = db.rawQuery("SELECT idc FROM data WHERE id=?", new String[]{item});
                if(cs.moveToFirst()){
                    // Each thread is started and not joined, so uploads may still be running after
                    // onPostExecute has closed the dialog and told the listener the task is
                    // finished.
                    new SendMovements(c, cs.getString(0)).start();
                }
                // Closes each cursor inside the loop, so only one is open at a time while the
                // shared database handle stays open for the next id.
                ToolsDataBase.closeAll(cs, null);
            }
            // The database is closed only after every id has been queried.
            ToolsDataBase.closeAll(null, db);
        }
    }


}
