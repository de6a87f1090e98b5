/*
 * Runs a navigation drawer with an expandable menu that leads to payment and top-up screens, while
 * a central content frame shows the home screen or a chosen fragment. onCreate sets up the toolbar
 * and drawer toggle, fills the two header text views through loadPreferences, and commits the
 * first fragment. It then builds the group and child lists in buildMenuItems and hands them to the
 * inner MenuAdapter. On a child click, MenuAdapter picks a destination by testing the row title
 * against string prefixes in a fixed order. It either starts another activity or swaps
 * currentFragment into the content frame, so currentFragment, the text views and the loaded
 * preference values are state shared by the activity and the adapter.
 */
package com.zennodor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zennodor.R;
import com.zennodor.fragments.Bpjs;
import com.zennodor.fragments.Finance;
import com.zennodor.fragments.Pdam2;
import com.zennodor.fragments.PulsaPostpaidFragment;
import com.zennodor.fragments.Telkom;
import com.zennodor.fragments.pln.PlnNontaglisFragment2;
import com.zennodor.fragments.pln.PlnPostpaidFragment2;
import com.zennodor.fragments.pln.PlnPrepaidFragment2;
import com.zennodor.fragments.ticketing.PesawatFragment;
import com.zennodor.fragments.ticketing.kaiFragment;

import app.booking.RecordListFragment;
import app.home.HomeFragment;
import app.pbb.EsamsatFragment;
import app.pbb.PbbFragment;
import app.pbb.PbbFragment2;
import app.payment.pdam.PdamPaymentFragment;
import app.payment.pdam.PdamPaymentFragment2;
import app.valrenix.payment.PaymentFragment;
import app.db.inbox.PrepaidFragment;
import app.model.StatusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every field is public. MenuAdapter, as an inner class, reads and writes currentFragment and
 * calls this activity's findViewById, getIntent, getSharedPreferences and startActivity directly.
 */
public class Mi extends AppCompatActivity {
	/**
	 * Holds the fragment last placed in R.id.content_frame. onBackPressed, the home button and
	 * child clicks replace it, and every child click commits it again, even when the click only
	 * started an activity.
	 */
	public Fragment currentFragment = null;

	public ExpandableListView navMenu;
	/**
	 * Group rows in display order. buildMenuItems fixes this order, and childItems is keyed by
	 * these same instances, so the index-based pairing in buildMenuItems depends on it.
	 */
	public List<StatusInfo> menuItems;
	/**
	 * Maps each group instance to its child titles. It is only ever looked up with objects taken
	 * from menuItems.
	 */
	public HashMap<StatusInfo, List<String>> childItems;

    /**
     * Assigned in onCreate from the activity layout, then pointed again at the opened drawer's
     * txt_saldo each time the drawer opens.
     */
    public TextView saldoText;
    public TextView loketText;

    /**
     * loadPreferences fills these three strings from the private kodepp preferences. saldoAmount
     * is a direct copy of saldo and is the value the text views display.
     */
    public String ppCode = "";
    public String saldo = "";
    public String saldoAmount = "";
    /**
     * Created once at the end of onCreate and attached to navMenu.
     */
    public MenuAdapter adapter;

    /**
     * Back never reaches the superclass handler. With the drawer closed, it replaces the content
     * with a fresh HomeFragment, so pressing back on the home screen rebuilds home instead of
     * leaving the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // A new HomeFragment is created on every press; replace removes whatever fragment was
            // in the frame.
            currentFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, currentFragment)
                .commit();
            drawer.closeDrawer(GravityCompat.START);
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply toolbar, drawer_layout, content_frame, nav_exp, nav_home,
		// txt_saldo and txtloket, because each is looked up and used without a null check.
		setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setLogo(R.drawable.ic_toolbar_logo);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        getSupportActionBar().setTitle("Sentrapay");

        // Enables the up indicator on API level 11 and newer; the ActionBarDrawerToggle created
        // below uses that indicator as its drawer icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Anonymous toggle subclass. Opening the drawer rereads the preferences so the saldo text
        // shows any value stored since the last open. Both opening and closing invalidate the
        // options menu so it is rebuilt.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
            	loadPreferences();
            	// Points saldoText at the drawer's own txt_saldo and sets it again, so the view
            	// inside the opened drawer shows the freshly loaded value. loadPreferences has
            	// just written to whichever view saldoText held before.
            	saldoText = (TextView) drawerView.findViewById(R.id.txt_saldo);
            	saldoText.setText(saldoAmount);
            	
                invalidateOptionsMenu();
            }
            
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
        };

        // Registering the toggle as the listener is what makes the onDrawerOpened and
        // onDrawerClosed overrides run. syncState then matches the toolbar icon to the drawer's
        // current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Both views must be found before loadPreferences runs, because it calls setText on them.
        saldoText = (TextView) findViewById(R.id.txt_saldo);
        loketText = (TextView) findViewById(R.id.txtloket);
        
        // Fills the header views from preferences before the first fragment is committed.
        loadPreferences();

        // Home is the default first screen. The check below replaces it before the commit when the
        // launching intent carries a kontakn extra.
        currentFragment = new HomeFragment();
        // contactpicker brings the number picked for PdamPaymentFragment2 back here as "kontakn"
        if (getIntent().hasExtra("kontakn")) {
            currentFragment = new PdamPaymentFragment2();
            Bundle bundle = new Bundle();
            // The value is passed on under the key idpel, the same key the drawer's fallback
            // branch uses when it rebuilds this fragment.
            bundle.putString("idpel", getIntent().getStringExtra("kontakn"));
            currentFragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_frame, currentFragment)
            .commit();

        navMenu = (ExpandableListView) findViewById(R.id.nav_exp);
        // Must run before the adapter is created below, because the adapter keeps references to
        // the list and map this call creates.
        buildMenuItems();
        Button home = (Button) findViewById(R.id.nav_home);
        
        // Follows the same path as a back press with the drawer open or closed: a fresh
        // HomeFragment, then a closed drawer.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new HomeFragment();
            	getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, currentFragment)
                        .commit();
            	drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
       
        // The adapter holds these same list and map objects. Calling buildMenuItems again would
        // assign new objects to the fields that this adapter never sees.
        adapter = new MenuAdapter(this, menuItems, childItems);
        navMenu.setAdapter(adapter);
    }
    
    /**
     * Builds thirteen groups and their child titles. The child titles are more than labels:
     * MenuAdapter chooses each child's icon and click destination by the prefix of these strings.
     * Renaming or reordering a title can therefore change both the icon and where the row leads.
     */
    public final void buildMenuItems() {
    	 menuItems = new ArrayList<StatusInfo>();
    	 childItems = new HashMap<StatusInfo, List<String>>();

		 // The variable is reused, but a new StatusInfo is created for each group, so each list
		 // entry is a distinct object and can serve as its own map key.
		 StatusInfo newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("PLN");
		 // setCode receives a drawable resource id, which getGroupView later passes straight to
		 // setImageResource as the group icon.
		 newMenuItem.setCode(R.drawable.ic_pln);		
		 menuItems.add(newMenuItem);
		 
		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Telkom/TVLangganan");
		 newMenuItem.setCode(R.drawable.ic_telkom);		
		 menuItems.add(newMenuItem);
		 
		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("PDAM");
		 newMenuItem.setCode(R.drawable.ic_pdam);		
		 menuItems.add(newMenuItem);
		 
		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Pulsa/Topup");
		 newMenuItem.setCode(R.drawable.ic_pulsa);		
		 menuItems.add(newMenuItem);
		 
		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Multi Finance");
		 newMenuItem.setCode(R.drawable.ic_multifinance);		
		 menuItems.add(newMenuItem);
		 
		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Ticketing");
		 newMenuItem.setCode(R.drawable.ic_ticket);		
		 menuItems.add(newMenuItem);
		 
		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("BPJS");
		 newMenuItem.setCode(R.drawable.ic_bpjs);		
		 menuItems.add(newMenuItem);

		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Periksa Instalasi");
		 newMenuItem.setCode(R.drawable.ic_periksa);
		 menuItems.add(newMenuItem);

		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Pembayaran GAS");
		 newMenuItem.setCode(R.drawable.gas);
		 menuItems.add(newMenuItem);

		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("PBB");
		 newMenuItem.setCode(R.drawable.ic_pbb);
		 menuItems.add(newMenuItem);

		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("E-Samsat");
		 newMenuItem.setCode(R.drawable.esamsat);
		 menuItems.add(newMenuItem);

		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Transfer");
		 newMenuItem.setCode(R.drawable.ic_saldo);		
		 menuItems.add(newMenuItem);

		 newMenuItem = new StatusInfo();
		 newMenuItem.setMessage("Utility");
		 newMenuItem.setCode(R.drawable.agram);
		 menuItems.add(newMenuItem);

		 // Child list for group 0. Each title is routed by prefix: Prepaid/Token matches the
		 // Prepaid test and opens PlnPrepaidFragment2, so the text after the slash does not affect
		 // routing.
		 List<String> pln = new ArrayList<String>();
		 pln.add("Postpaid");
		 pln.add("Prepaid/Token");
		 pln.add("Non Tagihan Listrik");

		 List<String> telkomvision = new ArrayList<String>();
		 telkomvision.add("Telkom/TVLangganan");

		 List<String> pdam = new ArrayList<String>();
		 pdam.add("PDAM");
		 // reaches the final default branch (the region PDAM screen): it must not start with "PDAM"
		 pdam.add("Wilayah PDAM");

		 List<String> bpjs = new ArrayList<String>();
		 bpjs.add("BPJS Kesehatan");
		 bpjs.add("BPJS Ketenagakerjaan");

		 				 
		 // Every title here except Pulsa Postpaid is covered by the long prefix test in the click
		 // handler, which opens PulsaPostpaidFragment with the title as status. Pulsa Postpaid has
		 // an earlier branch and opens Telkom instead.
		 List<String> pulsa = new ArrayList<String>();
		 
		 pulsa.add("Telkomsel");
		 pulsa.add("Indosat");
		 pulsa.add("XL");
		 pulsa.add("Axis");
		 pulsa.add("Three");
		 pulsa.add("Smartfren");
		 pulsa.add("Pulsa Postpaid");
		 pulsa.add("TopUp GoPay Customer");
		 pulsa.add("TopUp GoPay Driver");
		 pulsa.add("TopUp Emoney Mandiri");
		 pulsa.add("TopUp BNI TAPCASH");
		 pulsa.add("TopUp BRIZZI");
		 pulsa.add("TopUp GRAB");
		 pulsa.add("TopUp OVO");
		 pulsa.add("TopUp DANA");
		 pulsa.add("TopUp LINKAJA");
		 pulsa.add("Shopee");
		 pulsa.add("GooglePlay");

		 // All four titles share the Finance prefix, so a single branch opens the Finance activity
		 // for each and passes the full title as status.
		 List<String> finance = new ArrayList<String>();
		 finance.add("Finance Adira");
		 finance.add("Finance FIF");
		 finance.add("Finance WOM");
		 finance.add("Finance BAF");

		 // Order matters in the click handler. The Booking title also starts with Kereta Api, so
		 // its branch is tested first and opens KeretaApiActivity, while the plain title opens
		 // kaiFragment.
		 List<String> kai = new ArrayList<String>();
		 kai.add("Kereta Api");
		 kai.add("Kereta Api Booking");
		 kai.add("Pesawat");

		 // The single title here makes the click handler show PaymentFragment in the content
		 // frame.
		 List<String> instalasi = new ArrayList<>();
		 instalasi.add("VALRENIX");

		 // The three titles route differently. The last one gives PdamPaymentFragment with norek
		 // set to the title, and the prepaid title gives PrepaidFragment. The postpaid title has
		 // an empty branch, so currentFragment stays unchanged and is simply committed again.
		 List<String> gas = new ArrayList<>();
		 gas.add("PERTAGAS PREPAID");
		 gas.add("PERTAGAS POSTPAID");
		 gas.add("PGN");

		 // Click routing depends on these prefixes. PEMPROV JATENG and PEMKAB BANTUL open
		 // PbbFragment2; PEMPROV DKI and other titles starting with "PEMK" open PbbFragment.
		 List<String> pbb = new ArrayList<>();
		 pbb.add("PEMPROV JATENG");
		 pbb.add("PEMKAB BANTUL");
		 pbb.add("PEMKAB BANDUNG");
		 pbb.add("PEMKAB BANDUNG BARAT");
		 pbb.add("PEMKOT BANDUNG");
		 pbb.add("PEMKOT BANJAR");
		 pbb.add("PEMKOT BEKASI");
		 pbb.add("PEMKOT BOGOR");
		 pbb.add("PEMKAB BOGOR-CIBINONG");
		 pbb.add("PEMKOT CILEGON");
		 pbb.add("PEMKOT CIMAHI");
		 pbb.add("PEMKOT CIREBON");
		 pbb.add("PEMKAB CIREBON");
		 pbb.add("PEMKAB CIAMIS");
		 pbb.add("PEMKAB CIANJUR");
		 pbb.add("PEMKOT DEPOK");
		 pbb.add("PEMKAB GARUT");
		 pbb.add("PEMKAB INDRAMAYU");
		 pbb.add("PEMKAB KARAWANG");
		 pbb.add("PEMKAB KUNINGAN");
		 pbb.add("PEMKAB LEBAK");
		 pbb.add("PEMKAB MAJALENGKA");
		 pbb.add("PEMKAB PANDEGLANG");
		 pbb.add("PEMKAB PANGANDARAN");
		 pbb.add("PEMKAB PURWAKARTA");
		 pbb.add("PEMKOT SERANG");
		 pbb.add("PEMKAB SERANG");
		 pbb.add("PEMKAB SUBANG");
		 pbb.add("PEMKOT SUKABUMI");
		 pbb.add("PEMKAB SUKABUMI");
		 pbb.add("PEMKAB SUMEDANG");
		 pbb.add("PEMKAB TANGERANG");
		 pbb.add("PEMKOT TANGERANG");
		 pbb.add("PEMKOT TANGERANG SELATAN");
		 pbb.add("PEMKOT TASIKMALAYA");
		 pbb.add("PEMKAB TASIKMALAYA");

		 pbb.add("PEMKOT PEKANBARU");
		 pbb.add("PEMKOT BATAM");
		 pbb.add("PEMKAB BADUNG");
		 pbb.add("PEMKAB TABANAN");
		 pbb.add("PEMKOT DENPASAR");
		 pbb.add("PEMKAB KLUNGKUNG");
		 pbb.add("PEMKAB BANGLI");
		 pbb.add("PEMKAB BULELENG");
		 pbb.add("PEMKAB GIANYAR");
		 pbb.add("PEMKAB JEMBRANA");
		 pbb.add("PEMPROV DKI");

		 // The only mixed-case title; it still starts with PEMK, so both the icon chain and the
		 // click handler treat it like the other PEMK titles.
		 pbb.add("PEMKAB Karimun");
		 // The prefix of this title routes clicks to EsamsatFragment, with the title passed as
		 // norek.
		 List<String> esamsat = new ArrayList<>();
		 esamsat.add( "E-Samsat Jabar");

		 // Both titles pass through the stored-pin check in the click handler. Past that check,
		 // the first title opens transfer and the second opens transferb.
		 List<String> trf = new ArrayList<String>();
		 trf.add("Transfer Saldo Antar Mitra");
		 trf.add("Transfer Saldo Ke Rekening Bank");

		 // Tiket Deposit opens Deposit2 with the title as status; Inbox shows RecordListFragment
		 // in the content frame with the title as norek.
		 List<String> utility = new ArrayList<String>();
		 utility.add("Tiket Deposit");
		 utility.add("Inbox");
		 
		// Pairs groups and children by position, so these indexes must follow the add order above:
		// 0 is the first group added and 12 the last. Every group needs an entry, because
		// getChildrenCount calls size() on the lookup result.
		childItems.put(menuItems.get(0), pln);
		childItems.put(menuItems.get(1), telkomvision);
		childItems.put(menuItems.get(2), pdam);
        childItems.put(menuItems.get(3), pulsa);
        childItems.put(menuItems.get(4), finance);
        childItems.put(menuItems.get(5), kai);
        childItems.put(menuItems.get(6), bpjs);
		childItems.put(menuItems.get(7), instalasi);
		childItems.put(menuItems.get(8), gas);
        childItems.put(menuItems.get(9), pbb);
		childItems.put(menuItems.get(10), esamsat);
		childItems.put(menuItems.get(11), trf);
        childItems.put(menuItems.get(12), utility);
    }

    /**
     * Reads the pp and sld keys; when a key is absent, the literal kodepp is returned and
     * displayed. Callers must assign saldoText and loketText first, because both are used here.
     */
    public final void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
        ppCode = prefs.getString("pp", "kodepp");
		saldo = prefs.getString("sld", "kodepp");
		saldoAmount = saldo;
		saldoText.setText(saldoAmount);
        // Turning off focus, including in touch mode, keeps these display-only views from taking
        // focus when tapped.
        saldoText.setFocusable(false);
        saldoText.setFocusableInTouchMode(false);
		loketText.setText(ppCode);
        loketText.setFocusable(false);
        loketText.setFocusableInTouchMode(false);
    }

     /**
      * Adapter over the activity's groups and child titles. Group rows take their text and icon
      * from StatusInfo. Child rows take both their icon and their click destination from prefix
      * chains on the title in getChildView.
      */
     public class MenuAdapter extends BaseExpandableListAdapter {
    	 
    	 public Context context;
         public List<StatusInfo> groups;
         public HashMap<StatusInfo, List<String>> children;
         
          public MenuAdapter(Context context, List<StatusInfo> menuItems, HashMap<StatusInfo, List<String>> childItems) {
              this.context = context;
              this.groups = menuItems;
              this.children = childItems;
             }
          
          @Override
          public Object getChild(int groupPosition, int childPosition) {
        // Resolves group index to StatusInfo, then to its list in the map, then to the title; an
        // index past either list throws IndexOutOfBoundsException.
        return this.children.get ( this.groups.get( groupPosition ) ).get( childPosition );
         }
         
         @Override
         public long getChildId(int groupPosition, int childPosition) {
             // The child id is only its position, which is unique within a group but not across
             // groups.
             return childPosition;
         }

         @Override
         public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                 View convertView, ViewGroup parent) {
                
        	 		// The title drives everything below: the icon, the text shown and the click
        	 		// destination.
        	 		final String title = ( String ) getChild(groupPosition, childPosition);
             
             // Rows are recycled, and a reused view keeps its old icon and listener, so both are
             // set again on every call below.
             if (convertView == null) {
                 LayoutInflater infalInflater = (LayoutInflater) this.context
                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 convertView = infalInflater.inflate(R.layout.list_item, null);
             }

             TextView item = (TextView) convertView.findViewById(R.id.item_submenu);
            
             ImageView image = (ImageView) convertView.findViewById(R.id.childImage);
             // level 2 icons
         	  Toolbar toolbar;
             DrawerLayout drawer;
          	 // Looked up on the activity rather than the row, on each bind; the click listener
          	 // captures drawer to close it after navigating.
          	 toolbar = (Toolbar) findViewById(R.id.toolbar);
             drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
             // The first prefix in this chain that matches sets the icon, so a title meeting
             // several tests gets the earlier one. For example, Prepaid/Token matches the Prepaid
             // test, and a title with no match reaches the final else.
             if(title.startsWith("Non Tagihan Listrik")) {
           	  
           	  image.setImageResource(R.drawable.pln_logo);
             }
             else if(title.startsWith("Postpaid")) {
           	  
           	  image.setImageResource(R.drawable.pln_logo);
             }
             else if(title.startsWith("Prepaid")) {
           	  
           	  image.setImageResource(R.drawable.prabayar);
             }
             else if((title.startsWith("Telkom") && !title.startsWith("Telkomsel")) || title.startsWith("Speedy")) {
           	  
           	  // This test excludes the longer operator title that starts with the same letters,
           	  // which would otherwise take this icon instead of its own further down.
           	  image.setImageResource(R.drawable.tlkm);
             }
             else if(title.startsWith("Halo")) {
           	  
           	  image.setImageResource(R.drawable.halo);
             }
             else if(title.startsWith("MNC vision")) {
           	  
           	  image.setImageResource(R.drawable.indvsn);
             }
             else if(title.startsWith("TelkomVision")) {
           	  
           	  image.setImageResource(R.drawable.telvis);
             }
             else if(title.startsWith("FIRSTMEDIA")) {
           	  
           	  image.setImageResource(R.drawable.firtmedia);
             }
             else if(title.startsWith("NEXTMEDIA")) {
           	  
           	  image.setImageResource(R.drawable.nexmedia);
             }
             else if(title.startsWith("MYREPUBLIC")) {
           	  
         	  image.setImageResource(R.drawable.myrepublic);
           }
             else if(title.startsWith("KVISION")) {
           	  
           	  image.setImageResource(R.drawable.kvis);
             }
             else if(title.startsWith("SETTING")) {
           	  
           	  image.setImageResource(R.drawable.check);
             }
             else if(title.startsWith("UPDATE APLIKASI")) {
           	  
           	  image.setImageResource(R.drawable.check);
             }
             else if(title.startsWith("Telkomsel")) {
           	  
           	  image.setImageResource(R.drawable.as);
             }
             else if(title.startsWith("Indosat")) {
           	  
           	  image.setImageResource(R.drawable.mthree);
             }
             else if(title.startsWith("XL")) {
           	  
           	  image.setImageResource(R.drawable.xl);
             }
             else if(title.startsWith("Axis")) {
           	  
           	  image.setImageResource(R.drawable.axis);
             }
             else if(title.startsWith("Three")) {
           	  
           	  image.setImageResource(R.drawable.three);
             }
             else if(title.startsWith("Smart")) {
             	  
             	  image.setImageResource(R.drawable.smart);
               }
             else if(title.startsWith("Bolt")) {
             	  
             	  image.setImageResource(R.drawable.bolt);
               }
             else if(title.startsWith("TopUp OVO")) {
              	  
              	  image.setImageResource(R.drawable.ovo);
             }
             else if(title.startsWith("TopUp DANA")) {
               	  
               	  image.setImageResource(R.drawable.dana);
              }
             else if(title.startsWith("TopUp LINKAJA")) {
            	  
            	  image.setImageResource(R.drawable.linkaja);
              }
             else if(title.startsWith("Shopee")) {
            	  
            	  image.setImageResource(R.drawable.shoopee);
              }
             else if(title.startsWith("TopUp Emoney")) {
                 	  
                 	  image.setImageResource(R.drawable.emoney);
                   }
             else if(title.startsWith("TopUp BNI")) {
                 	  
                 	  image.setImageResource(R.drawable.tapcash);
                   }
             else if(title.startsWith("TopUp BRIZZI")) {
                 	  
                 	  image.setImageResource(R.drawable.brizzi);
                   }
             else if(title.startsWith("TopUp GRAB")) {
               	  
               	  	image.setImageResource(R.drawable.grab);
              }
             else if(title.startsWith("Pulsa Postpaid")) {
                 	  
                 	  image.setImageResource(R.drawable.logopulsa);
               }
             else if(title.startsWith("Google")) {
             	  
             	  image.setImageResource(R.drawable.gplay);
               }
             else if(title.startsWith("TopUp GoPay")) {
                  	  
                  	  image.setImageResource(R.drawable.gopay);
                }
             else if(title.startsWith("Finance Adira")) {
            	  
            	  image.setImageResource(R.drawable.adira);
             }
             else if(title.startsWith("Finance FIF")) {
          	  
          	  image.setImageResource(R.drawable.fif);
           }
             else if(title.startsWith("Finance WOM")) {
         	  
         	  	image.setImageResource(R.drawable.wom);
            }
             else if(title.startsWith("Finance BAF")) {

                 image.setImageResource(R.drawable.baf);
             }
             else if(title.startsWith("PEMPROV")) {

                 // Reached by both PEMPROV titles in the built menu. PEMKAB and PEMKOT titles
                 // share the shorter PEMK prefix tested next.
                 image.setImageResource(R.drawable.bpdjtg);
             }
             else if(title.startsWith("PEMK")) {

                 image.setImageResource(R.drawable.bapenda);
             }
             else if(title.startsWith("LAPORAN")) {
           	  
           	  image.setImageResource(R.drawable.lap);
             }
             else if(title.startsWith("KONFIRMASI")) {
           	  
           	  image.setImageResource(R.drawable.depo);
             }
             else if(title.startsWith("LAYANAN")) {
           	  
           	  image.setImageResource(R.drawable.pengaduan);
             }
             else if(title.startsWith("RUBAH")) {
           	  
           	  image.setImageResource(R.drawable.cpwd);
             }
             else if(title.startsWith("SET PRINTER")) {
           	  
           	  image.setImageResource(R.drawable.ic_launcher);
             }
             else if(title.startsWith("Kereta Api")) {
           	  
           	  // Both train titles land here, since the Booking title also starts with Kereta Api.
           	  image.setImageResource(R.drawable.kai);
             }

             else if(title.startsWith("PROFIL")) {
           	  
           	  image.setImageResource(R.drawable.log);
             }
             else if(title.startsWith("Pesawat")) {
             	  
             	  image.setImageResource(R.drawable.plane);
               }
             else if(title.startsWith("BPJS")) {
             	  
             	  image.setImageResource(R.drawable.bpjs);
               }
             else if(title.startsWith("PERTAGAS")) {
               	  
               	  image.setImageResource(R.drawable.pertagas);
              }
             else if(title.startsWith("PGN")) {
                 	  
                 	  image.setImageResource(R.drawable.pgn2);
                }
             else if(title.startsWith("VALRENIX")) {
                 	  
                 	  image.setImageResource(R.drawable.jsr);
                }
             else if(title.startsWith("PBB JATENG")) {
                 	  
                 	  image.setImageResource(R.drawable.bpdjtg);
                }
             else if(title.startsWith("E-Samsat")) {
                 	  
                 	  image.setImageResource(R.drawable.bapenda);
                }
             else if(title.startsWith("Inbox")) {
          	  
           	  image.setImageResource(R.drawable.agram);
             }
             else if(title.startsWith("Transfer")) {
          	  
           	  	// Both transfer titles share this icon.
           	  	image.setImageResource(R.drawable.trfmitra);
             }
             else if(title.startsWith("Tiket Deposit")) {
                 	  
                 	  image.setImageResource(R.drawable.depo);
             }
             else {
           	  
             	// The fallback icon. In the built menu, only the two titles of the third group
             	// reach it, since neither matches any prefix above.
             	image.setImageResource(R.drawable.pdam);
             }
             
             item.setText(title);
             
             // A new listener is attached on every bind so it captures this row's title; otherwise
             // a recycled row would still route by the title it showed earlier.
             convertView.setOnClickListener(new View.OnClickListener() {
             	
             	@Override
             	public void onClick(View v) {
             		// Activity destinations come first and only call startActivity, several of
             		// them passing the title as the status extra. Titles that fall through reach
             		// the inner chain that sets currentFragment. The replace after the chain runs
             		// either way, so a branch that starts an activity also commits the current
             		// fragment again.
             		if (title.startsWith("Non Tagihan Listrik")) {
             			// This class and the two below are started as activities through an
             			// Intent, whatever their names suggest.
             			Intent intent = new Intent(Mi.this, PlnNontaglisFragment2.class);

             			startActivity(intent);
             		}
             		else if (title.startsWith("Postpaid")) {
                        Intent intent = new Intent(Mi.this, PlnPostpaidFragment2.class);

                        startActivity(intent);
                    }
                    else if (title.startsWith("Prepaid")) {
                        Intent intent = new Intent(Mi.this, PlnPrepaidFragment2.class);

                        startActivity(intent);
                    }
                    else if (title.startsWith("Telkom/TVLangganan")) {
                        // Only the exact group-1 child title matches; the operator title that
                        // begins with the same letters has no slash and is not caught here.
                        Intent intent = new Intent(Mi.this, Telkom.class);
                         intent.putExtra("status", title);
                        startActivity(intent);
                    }
                    else if (title.startsWith("PDAM")) {
                        Intent intent = new Intent(Mi.this, Pdam2.class);

                        startActivity(intent);
                    }
                    else if (title.startsWith("SETTING")) {
                        // no action
                    }
                    else if (title.startsWith("UPDATE APLIKASI")) {
                        // no action
                    }
                    else if (title.startsWith("Pulsa Postpaid")) {
                        // Opens the same activity as the group-1 title, but with this title as
                        // status.
                        Intent intent = new Intent(Mi.this, Telkom.class);
                        intent.putExtra("status", title);
                        startActivity(intent);
                    }
                    else if (title.startsWith("Telkomsel") || title.startsWith("Indosat")
                            || title.startsWith("XL") || title.startsWith("Axis")
                            || title.startsWith("Three") || title.startsWith("Smart")
                            || title.startsWith("TopUp GoPay") || title.startsWith("Bolt")
                            || title.startsWith("TopUp Emoney") || title.startsWith("TopUp BNI")
                            || title.startsWith("TopUp GRAB") || title.startsWith("TopUp OVO")
                            || title.startsWith("TopUp DANA")
                            || title.startsWith("Shopee") || title.startsWith("TopUp LINKAJA")
                            || title.startsWith("TopUp BRIZZI") || title.startsWith("Google")) {
                        // Covers every remaining pulsa-list title, each matched by its leading
                        // word. The title travels as the status extra to PulsaPostpaidFragment.
                        Intent intent = new Intent(Mi.this, PulsaPostpaidFragment.class);
                        intent.putExtra("status", title);
                        startActivity(intent);
                    }
                    else if (title.startsWith("Finance")) {
                        Intent intent = new Intent(Mi.this, Finance.class);
                        intent.putExtra("status", title);
                        startActivity(intent);
                    }

                    else if (title.startsWith("Kereta Api Booking")) {
                        // Must stay before the plain Kereta Api test; with the order reversed, the
                        // booking title would open kaiFragment.
                        startActivity(new Intent(Mi.this, KeretaApiActivity.class));
                    }
                    else if (title.startsWith("Kereta Api")) {
                        Intent intent = new Intent(Mi.this, kaiFragment.class);
                        intent.putExtra("status", title);
                        startActivity(intent);
                    }
         		else if (title.startsWith("Pesawat")) {
                    Intent intent = new Intent(Mi.this, PesawatFragment.class);
                    intent.putExtra("status", title);
                    startActivity(intent);
                }
                else if (title.startsWith("BPJS")) {
                    // Both titles of the seventh group come here, differing only in the status
                    // extra.
                    Intent intent = new Intent(Mi.this, Bpjs.class);
                    intent.putExtra("status", title);
                    startActivity(intent);
                }
                else if (title.startsWith("PERTAGAS POSTPAID")) {
                    // no action
                }
                else {
                             
             		// Fragment destinations: each branch sets currentFragment, several with the
             		// title under norek, and the shared replace below commits it.
             		if (title.startsWith("PGN")) {
             			currentFragment = new PdamPaymentFragment();
						Bundle bundle = new Bundle();
            			bundle.putString("norek", title);
            			currentFragment.setArguments(bundle);
             		}
                    else if (title.startsWith("PERTAGAS PREPAID")) {
                        currentFragment = new PrepaidFragment();
                    }
             		else if(title.startsWith("VALRENIX")) {
         				currentFragment = new PaymentFragment();
         			} 
             		else if(title.startsWith("PEMPROV JATENG") || title.startsWith("PEMKAB BANTUL")) {
             			// Tested before the PEMK branch because PEMKAB BANTUL also starts with
             			// PEMK; this order sends it here. PEMKAB BANDUNG, by contrast, fails this
             			// test and goes to PbbFragment.
             			currentFragment = new PbbFragment2();
						Bundle bundle = new Bundle();
            			bundle.putString("norek", title);
            			currentFragment.setArguments(bundle);
         			}
             		else if(title.startsWith("PEMK") || title.startsWith("PEMPROV DKI")) {
                        // PEMPROV DKI needs its own test because it does not start with PEMK. A
                        // PEMPROV title other than JATENG or DKI would fall through to the default
                        // branch.
                        currentFragment = new PbbFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("norek", title);
                        currentFragment.setArguments(bundle);
                    }
             		else if(title.startsWith("E-Samsat")) {
                        currentFragment = new EsamsatFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("norek", title);
                        currentFragment.setArguments(bundle);
                    }
             		else if (title.startsWith("Transfer Saldo Ke Rekening Bank")) {
             			// Reads the pin stored in the kodepp preferences, falling back to the
             			// literal kodepp when none is saved, and passes it to La.decryptPin before
             			// the comparison.
             			SharedPreferences prefs = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
                          String pin = prefs.getString("pin", "kodepp");
                          pin = La.decryptPin(Mi.this, pin);

     					// If the result equals X, ignoring case, pinbaru is started; any other
     					// result opens transferb.
     					if (pin.equalsIgnoreCase("X")) {
     					Intent intent = new Intent(Mi.this, pinbaru.class);
                         
                         startActivity(intent);	

     					}
             		
             			else {
                     	Intent intent = new Intent(Mi.this, transferb.class);
                        startActivity(intent);
             			}
                 	}
                 	else if (title.startsWith("Transfer Saldo Antar Mitra")) {
 						// Same pin check as the branch above, ending in transfer instead of
 						// transferb.
 						SharedPreferences prefs = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
                        String pin = prefs.getString("pin", "kodepp");
                        pin = La.decryptPin(Mi.this, pin);

 						if (pin.equalsIgnoreCase("X")) {
 						Intent intent = new Intent(Mi.this, pinbaru.class);
                        
                         startActivity(intent);	

 						}
                 	
 						else {
                 		Intent intent = new Intent(Mi.this, transfer.class);
                 		startActivity(intent);
 						}
                 	}
             		else if (title.startsWith("Inbox")) {
                         // Receives the title under norek, like the other fragment branches.
                         currentFragment = new RecordListFragment();
                         Bundle bundle = new Bundle();
                         bundle.putString("norek", title);
                         currentFragment.setArguments(bundle);

                     }
	                   else if (title.startsWith("Tiket Deposit")) {
	                       // Started as an activity; afterwards the drawer still closes and the
	                       // current fragment is committed again.
	                       Intent intent = new Intent(Mi.this, Deposit2.class);
	                        intent.putExtra("status", title);
	                       startActivity(intent);

	                   }
	                   else {
	                       // Reached by "Wilayah PDAM" and any title not matched above; the customer number a picked
	                       // contact brought back (see onCreate) is its "idpel".
	                       currentFragment = new PdamPaymentFragment2();
	                       Bundle bundle = new Bundle();
	                       // getStringExtra returns null when the activity was not launched with
	                       // kontakn, so the fragment then receives a null idpel.
	                       bundle.putString("idpel", getIntent().getStringExtra("kontakn"));
	                       currentFragment.setArguments(bundle);
	                   }
                }

                    // the current fragment is always shown again and the drawer closed
             		getSupportFragmentManager().beginTransaction()
                         .replace(R.id.content_frame, currentFragment)
                         .commit();
                 	
             		
                    // Closes the drawer found when this row was bound.
                    drawer.closeDrawer(GravityCompat.START);
             	}
             });
     		return convertView;
          }
         
         
         @Override
 		public int getChildrenCount(int groupPosition) {
 			// Relies on every group having a map entry, as set up by the pairing in
 			// buildMenuItems.
 			return this.children.get(this.groups.get(groupPosition)).size();
 		}

 		@Override
 		public Object getGroup(int groupPosition) {
 			return this.groups.get(groupPosition);
 		}
 		
 		@Override
         public int getGroupCount() {
             return this.groups.size();
         }

         @Override
         public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                 ViewGroup parent) {
        	final StatusInfo title = (StatusInfo) getGroup(groupPosition);
             if (convertView == null) {
                 LayoutInflater inflater = (LayoutInflater) context
                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 convertView = inflater.inflate(R.layout.list_group, null);
             }
             
             final ImageView image = (ImageView) convertView.findViewById(R.id.iconimage);
             TextView item = (TextView) convertView.findViewById(R.id.group_submenu);
             item.setText(title.getMessage());
             // getCode holds the drawable id set in buildMenuItems, so group icons come from
             // there, not from the prefix chain used for children.
             image.setImageResource(title.getCode());
           
     		
             return convertView;
         }

         @Override
         public long getGroupId(int groupPosition) {
             return groupPosition;
         }
         
         @Override
         public boolean isChildSelectable(int groupPosition, int childPosition) {
             // Every child row is reported selectable; navigation itself runs from the view
             // listener set in getChildView.
             return true;
         }
         
         @Override
         public boolean hasStableIds() {
             // Ids here are plain positions, so the list is told they may not identify the same
             // item after the data changes.
             return false;
         }
    }

}
