/*
 * Lists the user's products grouped by their group names. onCreate wires the return button at once
 * and queues a request keyed by the stored USER_ID. Only a successful response with a body stores
 * mProductInfo and calls initView. initView then runs initData, which builds list and groupkey,
 * before the adapter that reads them is attached. The adapter tells header rows from product rows
 * by whether the row's product name appears in groupkey. Header rows use a title layout and cannot
 * be clicked.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ProductResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ProductResp.DataBeanX.DataBean;
import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductInformation extends Activity {

	private ListView listview;
    /**
     * Stays null until initData runs, so the adapter must not be attached earlier.
     */
    private List<DataBean> list = null;
    /**
     * Holds the "title:"-prefixed name of each group. A row whose product name is in this list is
     * treated as a header.
     */
    private List<String>  groupkey = new ArrayList<>();
	private ProductResp mProductInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_information);

		WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

		getUserProduct();

		initTitleBar();
	}

	private void initTitleBar(){

		TextView mReturnButton = findViewById(R.id.bt_return);

		mReturnButton.setOnClickListener(v -> finish());
	}

	private void initView(){

		listview = findViewById(R.id.product_list);

		initData();

		MyAdapter adapter = new MyAdapter();

		listview.setAdapter(adapter);
	}

	private void getUserProduct(){

		Api.call().getUserProduct(SPUtils.getInstance().getString("USER_ID")).enqueue(new Callback<ProductResp>() {
			@Override
			public void onResponse(Call<ProductResp> call, Response<ProductResp> response) {

				if (response.isSuccessful() && response.body() != null) {

					mProductInfo = response.body();

					initView();
				}
			}

			@Override
			public void onFailure(Call<ProductResp> call, Throwable t) {

			}
		});
	}

	// Flattens the product groups into one list, each group led by a "title:" header entry
    public void initData() {

		DataBean titleItem;

		list =  new ArrayList<>();

		// Example: groups A (two products) and B (one product) give five rows: "title:A", a1, a2,
		// "title:B", b1. groupkey becomes ["title:A", "title:B"]. Header rows have an empty
		// license and expiry date.
		for(int inx=0;inx < mProductInfo.getData().size();inx++){

			groupkey.add("title:"+mProductInfo.getData().get(inx).getName());

			titleItem = new DataBean();
			titleItem.setProductName("title:"+mProductInfo.getData().get(inx).getName());
			titleItem.setProductLicense("");
			titleItem.setExpireDate("");

			list.add(titleItem);
			list.addAll(mProductInfo.getData().get(inx).getData());
		}
    }

	private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return list.size();
        }

        @Override
        public Object getItem(int position) {


            return list.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;

        }

        //覆写此方法可禁用item的事件
		@Override
		public boolean isEnabled(int position) {
			// Header rows report disabled, so taps on them are ignored. Product rows keep
			// BaseAdapter's default.
			if(groupkey.contains(((DataBean)getItem(position)).getProductName())){
				return false;
			}else{
				return super.isEnabled(position);
			}
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            // The same groupkey test as isEnabled picks the layout, so a row is disabled exactly
            // when it is drawn as a header.
            if (groupkey.contains(((DataBean)getItem(position)).getProductName())) {

                view = LayoutInflater.from(ProductInformation.this.getApplicationContext()).inflate(
                        R.layout.product_title_item, null);

                String title = ((DataBean) getItem(position)).getProductName();
                // Removes the six-character "title:" prefix, so "title:Basic" shows as "Basic".
                title = title.substring(6);
				TextView name = view.findViewById(R.id.product_title);
				name.setText(title);
			} else {
                // Product rows show the name, license and expiry date exactly as the response gave
                // them.
                view = LayoutInflater.from(ProductInformation.this.getApplicationContext()).inflate(
                        R.layout.product_item, null);

				TextView name = view.findViewById(R.id.product_name);
				name.setText(((DataBean) getItem(position)).getProductName());
				TextView serial = view.findViewById(R.id.product_serial);
				serial.setText(((DataBean) getItem(position)).getProductLicense());
				TextView date = view.findViewById(R.id.product_date);
				date.setText(((DataBean) getItem(position)).getExpireDate());
            }

			return view;
        }
    }
}
