/*
 * Fetches one entry's page on a background thread and shows each p element as a list row with its
 * text and, when it holds an img, the downloaded picture. onCreate reads the title and href
 * extras, then starts a thread that runs jiexi to fill the shared list field. Only after jiexi
 * returns does that thread post a SimpleAdapter to the UI thread. Each row is a map with the keys
 * "text" and "icon", which getView casts back to String and Bitmap.
 */
package com.valnorix.flydoudapei;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows one entry's page at href, one row for each paragraph: its text and its picture.
 */
public class firstclass extends Activity {
	private ListView listview;
	private List<HashMap<String, Object>> list;
	private Button btnfanhui;
	private TextView txttoptitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before any content is added, or the window throws.
		// setFeatureInt then fills the title bar, and the title views are looked up only after
		// that.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstxml);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top);
		// The caller passes title, href and pd.
		Bundle bun = getIntent().getExtras();
		txttoptitle = (TextView) findViewById(R.id.txttoptitle);
		txttoptitle.setText(bun.getString("title"));
		btnfanhui = (Button) findViewById(R.id.btnfanhui);
		btnfanhui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Created before the thread starts, so jiexi always has a list to append to. The adapter
		// reads this same list.
		list = new ArrayList<HashMap<String, Object>>();
		listview = (ListView) findViewById(R.id.listview);
		final String href = bun.getString("href");
		// The page and its pictures are fetched off the UI thread; the list gets its adapter after.
		new Thread() {
			@Override
			public void run() {
				jiexi(href);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Posted only after jiexi has returned, so getCount sees every row at
						// once. A failed fetch still gets an adapter, with zero rows.
						listview.setAdapter(new SimpleAdapter(firstclass.this));
					}
				});
			}
		}.start();
	}

	/**
	 * Appends one map per paragraph of the page at str; a page that can't be fetched gives no rows.
	 */
	public void jiexi(String str) {
		Document doc;
		try {
			// Jsoup throws IOException when the connection fails, when 9000 ms pass or when the
			// status is not OK. The early return then leaves the list empty.
			doc = Jsoup.connect(str).userAgent("Mozilla").timeout(9000).get();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Takes every p in document order, nested ones included. Each gives one row, even when its
		// text is empty.
		for (Element p : doc.getElementsByTag("p")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("text", p.text());
			Elements elemimg = p.getElementsByTag("img");
			if (elemimg.size() > 0) {
				// On Elements, attr returns the value of the first matched img that has one, so a
				// paragraph with several pictures shows one. A null from tupian still stores the
				// key, and the row then shows no image.
				map.put("icon", tupian(elemimg.attr("src")));
			}
			list.add(map);
		}
	}

	/**
	 * Fetches and buffers the picture at strimg; null when it can't be fetched or decoded.
	 */
	private Bitmap tupian(String strimg) {
		try {
			// BufferedHttpEntity reads the whole body into memory before decodeStream runs.
			// decodeStream itself returns null for bytes it can't decode.
			HttpEntity entity = new DefaultHttpClient().execute(new HttpGet(strimg)).getEntity();
			return BitmapFactory.decodeStream(new BufferedHttpEntity(entity).getContent());
		} catch (IOException e) {
			e.printStackTrace();
			// The null ends up in setImageBitmap, which leaves the row's ImageView empty.
			return null;
		}
	}

	/**
	 * Kept in each row's tag so that a recycled row finds its two views without calling
	 * findViewById again.
	 */
	public final class ViewHolder {
		public ImageView imgview;// 图片
		public TextView txtview;// 段落
	}

	/**
	 * Reads firstclass's list directly; each row's position also serves as its id.
	 */
	public class SimpleAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SimpleAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.firstfilltwo, null);
				holder.imgview = (ImageView) convertView.findViewById(R.id.imgview);
				holder.txtview = (TextView) convertView.findViewById(R.id.txtview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both views are set on every bind, so a recycled row never keeps the last row's
			// picture. A map without "icon" gives null and clears it.
			holder.imgview.setImageBitmap((Bitmap) list.get(position).get("icon"));
			holder.txtview.setText((String) list.get(position).get("text"));
			return convertView;
		}
	}
}
