/*
 * Shows a scrolling list of outfit entries scraped from a web listing page; the page address,
 * title and category code arrive as intent extras. Loading runs on worker threads. onCreate starts
 * one for the first four entries, and onScroll starts another each time the footer comes into
 * view; both call jiexi, which fetches the page with Jsoup, downloads each entry's picture and
 * appends one row map per entry to rows. handler takes rows on the UI thread, swaps it into list
 * and refreshes SimpleAdapter, or opens webclass when the last fetch failed. The fields start,
 * end, next, count and mainhref carry the paging position between threads, and every load runs as
 * mThread, so only one runs at a time.
 */
package com.valnorix.flydoudapei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Registers itself as list_main's scroll listener, so reaching the footer in onScroll is what
 * triggers each further load.
 */
public class FlydoudapeiActivity extends Activity implements AbsListView.OnScrollListener {
	private ListView list_main;
	/**
	 * Page parsed by the latest jiexi call; it is null after a failed fetch.
	 */
	private Document doc = null;
	/**
	 * Rows the adapter shows; handler replaces the whole reference rather than adding to it.
	 */
	private List<HashMap<String, Object>> list;
	// Built by the loading threads from a copy of the last rows and handed to list by the handler, so
	// the list that the adapter reads changes only on the UI thread.
	private List<HashMap<String, Object>> rows;
	/**
	 * map, bitmap and the Elements and str fields below are scratch values that jiexi overwrites
	 * for each entry before copying them into a fresh map in rows.
	 */
	private HashMap<String, Object> map = null;
	private Bitmap bitmap = null;
	private SimpleAdapter adapter;
	private Elements elemmain;
	private Elements elemdate;
	private Elements elemimg;
	private String strhref = "";
	private String strtitle = "";
	private String strcontent = "";
	private String strimg = "";
	private String str_year = "";
	private String str_month = "";
	private String str_day = "";
	/**
	 * Starts as the href extra; on each page switch it is rebuilt from pd and count.
	 */
	private String mainhref = "";
	private String str_view = "";
	private String str_view_href = "";
	/**
	 * Listing page number appended to the rebuilt address: 0 at the first page switch, then one
	 * higher at each later one.
	 */
	private int count = 0;
	private View loadmoreview;
	/**
	 * Every load thread is stored here, and onScroll checks isAlive on it before starting another.
	 */
	private Thread mThread;
	/**
	 * Category code from the intent; it picks the listing address in onScroll's switch and is
	 * passed on to firstclass.
	 */
	private int pd = 0;
	private String str_pd = "";
	private String str_index_title = "";
	private Button button_index_back;
	private TextView textview_index_title;
	/**
	 * Written by jiexi and read by handler case 1; it stays false until a fetch succeeds.
	 */
	private boolean webconnect;

	/**
	 * 菜单、返回键响应
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "帮助").setIcon(R.drawable.help);
		menu.add(0, 1, 0, "关于").setIcon(R.drawable.about);
		menu.add(0, 2, 0, "返回").setIcon(R.drawable.back);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids match the three items added in onCreateOptionsMenu: 0 help, 1 about, 2 close.
		switch (item.getItemId()) {
		case 0:
			Toast.makeText(FlydoudapeiActivity.this, "点击图片，查看对应页面,点击分享图片，可以把喜欢的内容用微博或短信等方式分享给好友！", Toast.LENGTH_SHORT)
					.show();
			break;
		case 1:
			Toast.makeText(FlydoudapeiActivity.this,
					"该应用在完善中，希望大家提出宝贵建议！QQ：100000001", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom title feature must be requested before setContentView; its layout is then set
		// with setFeatureInt after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebtn);
		// 标题栏接受传递过来的值，修改标题和链接
		Bundle bun = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so the launching activity must
		// supply pd, title and href.
		pd = bun.getInt("pd");
		str_index_title = bun.getString("title");
		mainhref = bun.getString("href");
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cwjManager.getActiveNetworkInfo();
		// This only warns; the load below still starts, and a failed fetch later shows up through
		// webconnect.
		if (info == null || !info.isAvailable()) {
			Toast.makeText(this, "网络未打开，如果进行下面操作程序将会自动终止！", Toast.LENGTH_SHORT)
					.show();
		}
		list_main = (ListView) findViewById(R.id.listview_main);
		button_index_back = (Button) findViewById(R.id.button_index_back);
		textview_index_title = (TextView) findViewById(R.id.textview_index_title);
		textview_index_title.setText(str_index_title);
        list = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this);
		loadmoreview = getLayoutInflater().inflate(R.layout.addlb, null);
		// The footer counts in totalItemCount but not in getCount, so onScroll sees list.size() +
		// 1 items and fires when the footer becomes visible.
		list_main.addFooterView(loadmoreview);
		list_main.setAdapter(adapter);
		list_main.setOnScrollListener(this);
		// start and end still hold 0 and 4 here, so the first four entries are loaded, off the UI
		// thread; onScroll starts no load while this one runs.
		mThread = new Thread() {
			@Override
			public void run() {
				rows = new ArrayList<HashMap<String, Object>>();
				jiexi(mainhref, start, end);
				Message message = new Message();
				message.what = 2;
				message.obj = rows;
				// what 2 marks the first batch; later batches use 1.
				handler.sendMessage(message);
			}
		};
		mThread.start();
		button_index_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * start and end bound the window of entries read from the current page; next counts entries
	 * stepped since loading began, and onScroll uses it to detect when to switch pages.
	 */
	int start = 0; // 起始位置
	int end = 4;// 结束位置
	int next = 0;

	/**
	 * Parses entries start (inclusive) to end (exclusive) of the page at str and appends one map
	 * per entry to rows; entries past the page's last are skipped. Each DlistWfc entry must have
	 * fenghk, an h2 link, a fengP1 link and fpic, or get() throws IndexOutOfBoundsException.
	 */
	public void jiexi(String str, int start, int end) {

		try {

			// Waits up to 9000 ms; on IOException doc is null, so webconnect turns false.
			doc = Jsoup.connect(str).userAgent("Mozilla").timeout(9000).get();
		} catch (IOException e)

		{
			doc = null;
			e.printStackTrace();
		}

		// Entries are the DlistWfc children of the first DlistWf block; a page without DlistWf
		// throws from get(0).
		if (doc != null) {
			elemmain = doc.getElementsByClass("DlistWf").get(0)
					.getElementsByClass("DlistWfc");
		} else {
		    webconnect=false;
		}
		if (doc != null) {
			// The size bound trims the window, so a page with 10 entries and window 8..12 yields
			// only two rows.
			for (int i = start; i < end && i < elemmain.size(); i++) {
				elemdate = elemmain.get(i).getElementsByClass("fenghk");
				str_year = elemdate.get(0).getElementsByClass("Ai_Date_year")
						.text(); // 年月日
				str_month = elemdate.get(0).getElementsByClass("Ai_Date_mon")
						.text();
				str_day = elemdate.get(0).getElementsByClass("Ai_Date_day")
						.text();
				strtitle = elemmain.get(i).getElementsByTag("h2").get(0)
						.getElementsByTag("a").text();
				strhref = elemmain.get(i).getElementsByTag("h2").get(0)
						.getElementsByTag("a").attr("href");
				str_view = elemmain.get(i).getElementsByClass("fengP1").text();
				str_view_href = elemmain.get(i).getElementsByClass("fengP1")
						.get(0).getElementsByTag("a").attr("href");
				str_pd = elemmain.get(i).getElementsByClass("fengP1").get(0)
						.getElementsByTag("a").text();

				elemimg = elemmain.get(i).getElementsByClass("fpic").get(0)
						.getElementsByTag("img");

				if (elemimg.size() > 0) {
					// Elements.attr gives the src of the first img that has one.
					strimg = elemimg.attr("src");

				} else {
					// Entries whose fpic block holds no img use this fixed picture address
					// instead.
					strimg = "http://h.hiphotos.bdimg.com/album/s%3D1100%3Bq%3D90/sign=648206f5f91986184547eb857add1502/77c6a7efce1b9d162a6319f5f2deb48f8d5464fa.jpg";
				}

				strcontent = elemmain.get(i).getElementsByClass("fengP2")
						.text();

				// The picture is fetched and buffered in full before decoding; when the fetch
				// fails, or decodeStream cannot decode the data, that row shows no image.
				HttpGet httpRequest = new HttpGet(strimg);

				HttpClient httpclient = new DefaultHttpClient();

				HttpResponse response = null;
				try {
					response = httpclient.execute(httpRequest);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				HttpEntity entity = response == null ? null : response.getEntity();

				BufferedHttpEntity bufferedHttpEntity = null;
				try {
					bufferedHttpEntity = entity == null ? null : new BufferedHttpEntity(entity);
				} catch (IOException e) {
					e.printStackTrace();
				}

				InputStream is = null;
				try {
					is = bufferedHttpEntity == null ? null : bufferedHttpEntity.getContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap = is == null ? null : BitmapFactory.decodeStream(is);

				// A new map for each entry keeps earlier rows from sharing the scratch values that
				// the next entry overwrites.
				map = new HashMap<String, Object>();
				map.put("title", strtitle);
				map.put("content", strcontent);
				map.put("href", strhref);
				map.put("strpd", str_pd);
				map.put("view", str_view);
				map.put("view_href", str_view_href);
				map.put("year", str_year);
				map.put("month", str_month);
				map.put("day", str_day);
				map.put("icon", bitmap);
				rows.add(map);
			}
			// Reached only after the whole window has been parsed without a runtime exception.
			webconnect=true;
		}

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// True once the footer is visible; for example, with three rows plus the footer,
		// totalItemCount is 4 and first 1 plus 3 visible equals 4.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// onScroll keeps firing while the footer is in view; the alive check stops a second
			// fetch from starting while one is running, and the first rows' pending hand-over
			// stops one from starting while the list is still empty.
			if ((mThread == null || !mThread.isAlive()) && !handler.hasMessages(2)) {
				mThread = new Thread() {
					@Override
					public void run() {
						// Copies into a new list so the list the adapter is showing is not changed
						// while this thread appends; handler swaps the copy in.
						rows = new ArrayList<HashMap<String, Object>>(rows);

						// The window moves 0..4, 4..8, 8..12 within one page; on the third scroll
						// end becomes 16 and next becomes 12, which switches to a new page.
						start = start + 4;
						end = end + 4;
						next = next + 4;

						if (end <= 12) {
							jiexi(mainhref, start, end);
						} else {

							// next reaches 12, 24, 36 on every third scroll, and each time the
							// window restarts at 0..4 on the next listing page.
							if (next % 12 == 0) {
								start = 0;
								end = 4;
								if (pd!=2) {
									mainhref = "http://www.love84.com/fushi/dapei/list_19_"+count+".html";
								}else{
									mainhref = "http://www.love84.com/fushi/OL/list_2_"+count+".html";
								}
								

								// pd values 2, 11, 12 and 13 each have their own listing; 3 and
								// any other value use the same listing as the default.
								switch (pd) {
								case 2:

									mainhref = "http://www.love84.com/fushi/OL/list_2_"
											+ count + ".html";
									break;
								case 11:

									mainhref = "http://www.love84.com/fushi/daren/list_73_"
											+ count + ".html";
									break;
								case 12:

									mainhref = "http://www.love84.com/fushi/rihan/list_20_"
											+ count + ".html";
									break;
								case 13:

									mainhref = "http://www.love84.com/fushi/oumei/list_76_"
											+ count + ".html";
									break;
								case 3:

									mainhref = "http://www.love84.com/fushi/dapei/list_19_"
											+ count + ".html";
									break;
								default:

									mainhref = "http://www.love84.com/fushi/dapei/list_19_"
											+ count + ".html";

									break;
								}

								// Clearing here means that after a page switch the list holds only
								// the new page's entries, not the earlier ones plus the new.
								rows.clear();

								jiexi(mainhref, start, end);

								// count is incremented after the fetch, so the first switch reads
								// page 0 and the second reads page 1.
								count = count + 1;
								

							} else {
								jiexi(mainhref, start, end);
							}
							
						}

						Message message = new Message();
						message.what = 1;
						message.obj = rows;
						handler.sendMessage(message);
					}
				};
				mThread.start();

			}
		}
	}

	/**
	 * Created when the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch the adapter and views.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			    // After a failed fetch it opens webclass and leaves list and the adapter
			    // unchanged.
			    if(!webconnect){
			        Intent intent = new Intent(FlydoudapeiActivity.this,
                            webclass.class);
                    startActivity(intent);
			    }else{
			        // adapter.count starts at 4 and grows by 4 for each successful later batch, so
			        // i numbers batches: the first scroll gives 8 / 4 = 2, shown as page 2.
			        adapter.count = adapter.count + 4;
			        int i=adapter.count/4;
                    Toast.makeText(getApplicationContext(), "第"+i+"页", Toast.LENGTH_SHORT)
                    .show();
                    list = (List<HashMap<String, Object>>) msg.obj;
                    adapter.notifyDataSetChanged();
			    }
				
				break;
			case 2:
				// The first four entries, loaded by the thread that onCreate starts.
				list = (List<HashMap<String, Object>>) msg.obj;
				adapter.notifyDataSetChanged();
				// The footer, selected while it was the only item, would otherwise keep the
				// selection and hold the list at its end.
				list_main.setSelection(0);
				break;
			}
		}
	};
	/**
	 * Holds a row's child views in convertView's tag, so a recycled row skips findViewById.
	 */
	public final class ViewHolder{
	    public ImageView avatar;//服装图片
	    public TextView text_year;//年
	    public TextView text_month;//月
	    public TextView text_day;//日
	    public TextView text_title;//服装标题
	    public TextView text_content;//服装内容
	    public TextView text_view;//专辑
	    public Button button_share;//分享
	    public Button button_read;//阅读
	}
	public class SimpleAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Read and advanced only by handler for the page toast; getCount does not use it.
		 */
		int count = 4;

		public SimpleAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The footer is excluded here because the ListView adds it on its own.
			return list.size();
		}

		public Object getItem(int arg0) {

			return null;
		}

		public long getItemId(int arg0) {

			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			// A new row view is inflated and tagged only when there is no view to recycle.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mainfill, null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.imageview_view_fill);
				holder.text_view = (TextView) convertView
						.findViewById(R.id.textview_view_fill);
				holder.text_year = (TextView) convertView
						.findViewById(R.id.textview_year_fill);
				holder.text_month = (TextView) convertView
						.findViewById(R.id.textview_month_fill);
				holder.text_day = (TextView) convertView
						.findViewById(R.id.textview_day_fill);
				holder.text_content = (TextView) convertView
						.findViewById(R.id.textview_content_fill);
				holder.text_title = (TextView) convertView
						.findViewById(R.id.textview_title_fill);
				holder.button_read = (Button) convertView
						.findViewById(R.id.button_read_fill);
				holder.button_share = (Button) convertView
						.findViewById(R.id.button_share_fill);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The icon is null when the picture fetch or decode failed, which leaves the ImageView
			// empty.
			holder.avatar
					.setImageBitmap((Bitmap) list.get(position).get("icon"));
			holder.text_title.setText((String) list.get(position).get("title"));
			holder.text_year.setText((String) list.get(position).get("year"));
			holder.text_month.setText((String) list.get(position).get("month"));
			holder.text_day.setText((String) list.get(position).get("day"));
			holder.text_view.setText((String) list.get(position).get("view"));
			holder.text_content.setText((String) list.get(position).get("content"));

			// Listeners are set again on every bind so that a recycled view acts on its current
			// position, not the one it was first built for.
			holder.button_share.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    //分享文本类型
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "服裝搭配—一款一藝—QQ：100000002");
					// The shared text carries the entry's title and its link from the h2 anchor.
					shareIntent.putExtra(Intent.EXTRA_TEXT, "服裝搭配—  名称："+ list.get(position).get("title")+ "  地址："+ list.get(position).get("href"));
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(shareIntent, "分享"));
				}
			});

			holder.button_read.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Values come from the map that jiexi built for this row; strpd is the fengP1
					// link text.
					String title = list.get(position).get("title").toString();
					String href = list.get(position).get("href").toString();
					str_pd = list.get(position).get("strpd").toString();
					 // A matching season label sets the pd passed to firstclass; the activity's pd,
					 // which selects the category for page switches, stays. Other labels pass it on.
					int pd = FlydoudapeiActivity.this.pd;
					 if (str_pd.equals("春装搭配")) {
						 pd=3; 
					 }
					 if (str_pd.equals("夏装搭配")) {
						 pd=4; 
					 }
					 if (str_pd.equals("秋装搭配")) {
						 pd=5; 
					 }
					 if (str_pd.equals("冬装搭配")) {
						 pd=6; 
					 }
					Intent i = new Intent(FlydoudapeiActivity.this,
							firstclass.class);
					i.putExtra("title", title);
					i.putExtra("href", href);
					 i.putExtra("pd", pd);
					 startActivityForResult(i, 0);

				}
			});

			return convertView;
		}
	}
}
