/*
 * Modal payment chooser that shows a price and an optional title and offers three buttons: close
 * and two payment choices. Each button tells GarmeVikPlatform what was picked and dismisses the
 * dialog.
 */
package garmevik.jedigames.platform;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GarmeVikDialogChoosePay extends Dialog {

    protected Context mContext;
    protected TextView showPrice;
    protected float price;
    protected Button btnClose;
    protected Button chooseGooglePay;
    protected Button chooseInnerPay;
    protected String titleName;
    protected TextView title;

    /**
     * price and titleName are only stored here and are applied in onCreate when the dialog is
     * first shown.
     */
    public GarmeVikDialogChoosePay(@NonNull Context context, AttributeSet attributeSet, float price,String titleName) {
        super(context, GarmeVikResourcesManager.getStyleId(context, "mango_sdk_dialog"));
        mContext=context;
        this.price=price;
        this.titleName=titleName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = View.inflate(mContext, GarmeVikRESFinder.getId(mContext,"layout","garmevik_activity_choose_pay"), null);
        // The dialog is not cancelable and onBackPressed is empty, so outside touches and the back
        // key do nothing. Only the three buttons close it.
        setCancelable(false);
        setContentView(contentView);
        showPrice=findViewById(GarmeVikRESFinder.getId(mContext,"id","garmevik_show_price"));
        btnClose=findViewById(GarmeVikRESFinder.getId(mContext,"id","btnClose"));
        chooseGooglePay=findViewById(GarmeVikRESFinder.getId(mContext,"id","choose_google_pay"));
        chooseInnerPay=findViewById(GarmeVikRESFinder.getId(mContext,"id","choose_inner_pay"));
        title=findViewById(GarmeVikRESFinder.getId(mContext,"id","title"));
        // The float is joined to text, so a price of 4.99f shows "$4.99" and 5f shows "$5.0".
        showPrice.setText("$"+price);
        // A null or empty titleName leaves the layout's own title text in place.
        if(titleName!=null&&!titleName.isEmpty()){
            title.setText(titleName);
        }
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing dismisses the dialog first, then reports code 1 with a cancel message to
                // GarmeVikPlatform.
                removeDiaog();
                GarmeVikPlatform.getInstance().doCpPayCallback(1,"充值取消");
            }
        });

        chooseGooglePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the platform is told before the dialog is dismissed, the reverse of the
                // close button's order.
                GarmeVikPlatform.getInstance().chooseGoogle();
                removeDiaog();
            }
        });

        chooseInnerPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GarmeVikPlatform.getInstance().chooseInnerPay();
                removeDiaog();
            }
        });
    }




    @Override
    public void onBackPressed() {
    }

    public void showDialog(){
        try{
            // show() can throw, for example a BadTokenException when the host activity is no
            // longer running. The exception is printed instead of reaching the caller.
            show();
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    public void removeDiaog(){
        // Using cancel() rather than dismiss() also fires any OnCancelListener set on the dialog.
        cancel();
    }

}
