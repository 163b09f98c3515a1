/*
 * Holds Android resource ids as int constants grouped into ascending numeric runs: broadcast and
 * message ids from 2131689472, city names from 2131689580, one play-services id at 2131689659,
 * country names from 2131689666, and paths near the top at 2131689811. Fields with a literal in
 * their declaration are compile-time constants that other classes copy in when they compile. The
 * blank finals filled in the static block are instead read from this class at run time.
 */
package app.zaldera.sdk;

// String resource ids.
public final class AppResourceIds {

    /**
     * A blank final assigned in the static block is not a constant expression, so it cannot be a
     * switch case label. Classes that read it pick up a new value without being recompiled.
     */
    public static final int BROADCAST_CLOSE_TUNNEL;
    public static final int BROADCAST_UPDATE_FOREGOUND_NOTIFICATION;
    /**
     * Server request messages are 44 consecutive ids, 2131689474 through 2131689517, in
     * alphabetical name order. For example, SERVERREQ_RATELIMIT is the 38th entry: 2131689474 + 37
     * = 2131689511. The block sits right after the two broadcast ids and right before
     * ZALDERA_DLG_WRITESETTINGS_PERMISSION at 2131689518.
     */
    public static final int SERVERREQ_ACCTCHECK_ALMOST = 2131689474;
    /**
     * Like the field above, every SERVERREQ field has a literal initializer, so all 44 are
     * constant expressions that can serve as switch labels and are inlined into callers.
     */
    public static final int SERVERREQ_ACCTCHECK_ERROR = 2131689475;
    public static final int SERVERREQ_ACCTCHECK_READY = 2131689476;
    public static final int SERVERREQ_ACCTCHECK_SPEEDIFYUSER = 2131689477;
    public static final int SERVERREQ_ACCTCREATE_ERROR = 2131689478;
    public static final int SERVERREQ_ACCTCREATE_EXISTING = 2131689479;
    public static final int SERVERREQ_ALLOCATE_NOADDR = 2131689480;
    public static final int SERVERREQ_ALLOCATE_TIMEOUT = 2131689481;
    public static final int SERVERREQ_AUTOACCOUNTNOTAVAILABLE = 2131689482;
    public static final int SERVERREQ_AUTOCONNECT_INVALID_COUNTRY = 2131689483;
    public static final int SERVERREQ_AUTOCONNECT_LOCATION_NOT_AVAILABLE = 2131689484;
    public static final int SERVERREQ_AUTOCONNECT_NO_RESPONSE = 2131689485;
    public static final int SERVERREQ_AUTOCONNECT_NO_SERVERS_IN_COUNTRY = 2131689486;
    public static final int SERVERREQ_AUTOCONNECT_UNKNOWN = 2131689487;
    public static final int SERVERREQ_BADCOMMS = 2131689488;
    public static final int SERVERREQ_BADVALUE = 2131689489;
    public static final int SERVERREQ_CONNECT_ALLNEVER = 2131689490;
    public static final int SERVERREQ_CONNECT_NONETWORKS = 2131689491;
    public static final int SERVERREQ_CONNECT_OTHERVPN = 2131689492;
    public static final int SERVERREQ_CONNECT_OVERLIMIT = 2131689493;
    public static final int SERVERREQ_CONNECT_TIMEOUT = 2131689494;
    public static final int SERVERREQ_CPLOGINDISCONNECTEDMULTIPLE = 2131689495;
    public static final int SERVERREQ_DIRECTORY_NOSERVERS = 2131689496;
    public static final int SERVERREQ_LINKACCT_BADCREDS = 2131689497;
    public static final int SERVERREQ_LINKACCT_ERROR = 2131689498;
    public static final int SERVERREQ_LOCALONLYCONNECT = 2131689499;
    public static final int SERVERREQ_NOCREDS = 2131689500;
    public static final int SERVERREQ_NODATA = 2131689501;
    public static final int SERVERREQ_NONETWORKS = 2131689502;
    public static final int SERVERREQ_NOUSERNAME = 2131689503;
    public static final int SERVERREQ_PASSCHANGE_BADCREDS = 2131689504;
    public static final int SERVERREQ_PASSCHANGE_ERROR = 2131689505;
    public static final int SERVERREQ_PASSCHANGE_NOACCT = 2131689506;
    public static final int SERVERREQ_PASSCHANGE_OK = 2131689507;
    public static final int SERVERREQ_PASSRESET_ERROR = 2131689508;
    public static final int SERVERREQ_PASSRESET_NOACCT = 2131689509;
    public static final int SERVERREQ_PASSRESET_OK = 2131689510;
    public static final int SERVERREQ_RATELIMIT = 2131689511;
    public static final int SERVERREQ_TESTSPEED_UNTESTEDADAPTER_BACKUPUNUSED = 2131689512;
    public static final int SERVERREQ_TESTSPEED_UNTESTEDADAPTER_DEFAULT = 2131689513;
    public static final int SERVERREQ_TESTSPEED_UNTESTEDADAPTER_DISABLED = 2131689514;
    public static final int SERVERREQ_TESTSPEED_UNTESTEDADAPTER_OVERDAILYLIMITUNUSED = 2131689515;
    public static final int SERVERREQ_TESTSPEED_UNTESTEDADAPTER_OVERMONTHLYLIMITUNUSED = 2131689516;
    public static final int SERVERREQ_UNKNOWNCODE = 2131689517;
    /**
     * First of 19 ZALDERA_ blank finals, each set in the static block; their ids ascend in
     * declaration order from 2131689518 to 2131689538, and no two share a value.
     */
    public static final int ZALDERA_DLG_WRITESETTINGS_PERMISSION;
    public static final int ZALDERA_ERROR_VPN_REVOKED_TEXT;
    public static final int ZALDERA_ERROR_VPN_REVOKED_TITLE;
    /**
     * The static block gives this 2131689523, not 2131689521, so offsets from
     * ZALDERA_DLG_WRITESETTINGS_PERMISSION are 0, 1 and 2 for the first three fields and 5 from
     * here on.
     */
    public static final int ZALDERA_ERROR_VPN_START_TEXT;
    public static final int ZALDERA_ERROR_VPN_START_TITLE;
    /**
     * Four notification button ids, 2131689525 through 2131689528, directly follow
     * ZALDERA_ERROR_VPN_START_TITLE.
     */
    public static final int ZALDERA_NOTIFICATION_BUTTON_CONNECT;
    public static final int ZALDERA_NOTIFICATION_BUTTON_DISCONNECT;
    public static final int ZALDERA_NOTIFICATION_BUTTON_EXIT;
    public static final int ZALDERA_NOTIFICATION_BUTTON_KILLSWITCH_OFF;
    /**
     * Five notification state ids fill 2131689529 through 2131689533; CONNECTED sorts before
     * CONNECTING (E before I), matching their ids ending 529 and 530.
     */
    public static final int ZALDERA_NOTIFICATION_STATE_CONNECTED;
    public static final int ZALDERA_NOTIFICATION_STATE_CONNECTING;
    public static final int ZALDERA_NOTIFICATION_STATE_DISCONNECTED;
    public static final int ZALDERA_NOTIFICATION_STATE_KILLSWITCH;
    public static final int ZALDERA_NOTIFICATION_STATE_OVERLIMIT;
    /**
     * ZALDERA_OK at 2131689534 falls between the notification fields and the Q_VPN fields,
     * consistent with the ZALDERA_ ids ascending in alphabetical name order, as the SERVERREQ run
     * does.
     */
    public static final int ZALDERA_OK;
    public static final int ZALDERA_Q_VPN_BACKGROUND_TEXT;
    public static final int ZALDERA_Q_VPN_BACKGROUND_TITLE;
    public static final int ZALDERA_SHARE_CHOOSER_TITLE;
    /**
     * Last of the ZALDERA_ run at 2131689538; the next value this class assigns,
     * cert_checksum_path, is 2131689574.
     */
    public static final int ZALDERA_VPN_INTERFACE_ERROR;
    /**
     * Set to 2131689574 in the static block, with cert_path right after at 2131689575, the same
     * order their names sort in.
     */
    public static final int cert_checksum_path;
    public static final int cert_path;
    /**
     * Declared before the city fields but numbered 2131689659, above city_zurich (2131689656) and
     * below country_ae (2131689666), so declaration order here does not match numeric order.
     */
    public static final int common_google_play_services_unknown_issue = 2131689659;
    /**
     * City names take 77 consecutive ids in alphabetical name order, from 2131689580 for
     * city_amsterdam to 2131689656 for city_zurich. Entry n has id 2131689579 + n, so city_london,
     * the 36th, is 2131689615.
     */
    public static final int city_amsterdam = 2131689580;
    public static final int city_atlanta = 2131689581;
    public static final int city_auckland = 2131689582;
    public static final int city_baku = 2131689583;
    public static final int city_bangalore = 2131689584;
    public static final int city_beijing = 2131689585;
    public static final int city_belgrade = 2131689586;
    public static final int city_bhs = 2131689587;
    public static final int city_bogota = 2131689588;
    public static final int city_brisbane = 2131689589;
    public static final int city_brussels = 2131689590;
    public static final int city_bucharest = 2131689591;
    public static final int city_bursa = 2131689592;
    public static final int city_cairo = 2131689593;
    public static final int city_chicago = 2131689594;
    public static final int city_chisinau = 2131689595;
    public static final int city_copenhagen = 2131689596;
    public static final int city_dallas = 2131689597;
    public static final int city_denver = 2131689598;
    public static final int city_dubai = 2131689599;
    public static final int city_dublin = 2131689600;
    public static final int city_dusseldorf = 2131689601;
    public static final int city_frankfurt = 2131689602;
    public static final int city_fremont = 2131689603;
    public static final int city_helsinki = 2131689604;
    public static final int city_hsinchu = 2131689605;
    public static final int city_islamabad = 2131689606;
    public static final int city_izmir = 2131689607;
    public static final int city_jakarta = 2131689608;
    public static final int city_johannesburg = 2131689609;
    public static final int city_karaganda = 2131689610;
    public static final int city_kowloon = 2131689611;
    public static final int city_kualalumpur = 2131689612;
    public static final int city_la = 2131689613;
    public static final int city_ljubljana = 2131689614;
    public static final int city_london = 2131689615;
    public static final int city_madrid = 2131689616;
    /**
     * city_la sorts before city_ljubljana because a comes before j in the second letter, giving
     * them 2131689613 and 2131689614.
     */
    public static final int city_melbourne = 2131689617;
    public static final int city_mexicocity = 2131689618;
    public static final int city_miami = 2131689619;
    public static final int city_milano = 2131689620;
    public static final int city_moscow = 2131689621;
    public static final int city_newark = 2131689622;
    public static final int city_nicosia = 2131689623;
    public static final int city_nova = 2131689624;
    public static final int city_nyc = 2131689625;
    public static final int city_oostkamp = 2131689626;
    public static final int city_oslo = 2131689627;
    public static final int city_palermo = 2131689628;
    public static final int city_paris = 2131689629;
    public static final int city_perth = 2131689630;
    public static final int city_philadelphia = 2131689631;
    public static final int city_prague = 2131689632;
    public static final int city_riyadh = 2131689633;
    public static final int city_saopaulo = 2131689634;
    public static final int city_seattle = 2131689635;
    public static final int city_seoul = 2131689636;
    public static final int city_sf = 2131689637;
    public static final int city_singapore = 2131689638;
    public static final int city_sofia = 2131689639;
    public static final int city_stockholm = 2131689640;
    public static final int city_stpetersburg = 2131689641;
    public static final int city_sydney = 2131689642;
    public static final int city_taipei = 2131689643;
    public static final int city_tallinn = 2131689644;
    public static final int city_telaviv = 2131689645;
    /**
     * city_test at 2131689646 sits between city_telaviv and city_tokyo by spelling alone, inside
     * the same consecutive run.
     */
    public static final int city_test = 2131689646;
    public static final int city_tokyo = 2131689647;
    public static final int city_toronto = 2131689648;
    public static final int city_tripoli = 2131689649;
    /**
     * city_unknown, 2131689650, is part of the same run and is not set apart from it; it sorts
     * between city_tripoli and city_valencia.
     */
    public static final int city_unknown = 2131689650;
    public static final int city_valencia = 2131689651;
    public static final int city_vancouver = 2131689652;
    public static final int city_vienna = 2131689653;
    public static final int city_vilnius = 2131689654;
    public static final int city_warsaw = 2131689655;
    public static final int city_zurich = 2131689656;
    /**
     * Country names take 56 consecutive ids in alphabetical order of their suffixes, from
     * 2131689666 for country_ae to 2131689721 for country_za. Entry n has id 2131689665 + n, so
     * country_gb, the 21st, is 2131689686.
     */
    public static final int country_ae = 2131689666;
    public static final int country_at = 2131689667;
    public static final int country_au = 2131689668;
    public static final int country_az = 2131689669;
    public static final int country_be = 2131689670;
    public static final int country_bg = 2131689671;
    public static final int country_br = 2131689672;
    public static final int country_ca = 2131689673;
    public static final int country_ch = 2131689674;
    public static final int country_cn = 2131689675;
    public static final int country_co = 2131689676;
    public static final int country_cy = 2131689677;
    public static final int country_cz = 2131689678;
    public static final int country_de = 2131689679;
    public static final int country_dk = 2131689680;
    public static final int country_ee = 2131689681;
    public static final int country_eg = 2131689682;
    public static final int country_es = 2131689683;
    public static final int country_fi = 2131689684;
    public static final int country_fr = 2131689685;
    public static final int country_gb = 2131689686;
    public static final int country_hk = 2131689687;
    public static final int country_id = 2131689688;
    public static final int country_ie = 2131689689;
    public static final int country_il = 2131689690;
    public static final int country_im = 2131689691;
    public static final int country_in = 2131689692;
    public static final int country_is = 2131689693;
    public static final int country_it = 2131689694;
    public static final int country_jp = 2131689695;
    public static final int country_kr = 2131689696;
    public static final int country_kz = 2131689697;
    public static final int country_lt = 2131689698;
    public static final int country_ly = 2131689699;
    public static final int country_md = 2131689700;
    public static final int country_mx = 2131689701;
    public static final int country_my = 2131689702;
    public static final int country_nl = 2131689703;
    public static final int country_no = 2131689704;
    public static final int country_nz = 2131689705;
    public static final int country_pk = 2131689706;
    public static final int country_pl = 2131689707;
    /**
     * country_private is placed by spelling between country_pl and country_pt, so it takes
     * 2131689708 inside the run.
     */
    public static final int country_private = 2131689708;
    public static final int country_pt = 2131689709;
    public static final int country_ro = 2131689710;
    public static final int country_rs = 2131689711;
    public static final int country_ru = 2131689712;
    public static final int country_sa = 2131689713;
    public static final int country_se = 2131689714;
    public static final int country_sg = 2131689715;
    public static final int country_si = 2131689716;
    public static final int country_tr = 2131689717;
    public static final int country_tw = 2131689718;
    /**
     * country_unknown also sorts by spelling, landing at 2131689719 just before country_us.
     */
    public static final int country_unknown = 2131689719;
    public static final int country_us = 2131689720;
    public static final int country_za = 2131689721;
    /**
     * Set to 2131689811 in the static block and followed by zaldera_logs_path at 2131689812, the
     * highest id the static block assigns.
     */
    public static final int zaldera_data_path;
    public static final int zaldera_logs_path;
    /**
     * Inline constant 2131689813, one past zaldera_logs_path and the largest id declared in this
     * class.
     */
    public static final int status_bar_notification_info_overflow = 2131689813;

    static {
        // Runs once when the class is initialized, before any of these fields can be read. Each
        // blank final above must be assigned here exactly once, or compilation fails.
        BROADCAST_CLOSE_TUNNEL = 2131689472;
        BROADCAST_UPDATE_FOREGOUND_NOTIFICATION = 2131689473;
        // The assignments here follow declaration order, but any order would compile because no
        // value depends on another.
        ZALDERA_DLG_WRITESETTINGS_PERMISSION = 2131689518;
        ZALDERA_ERROR_VPN_REVOKED_TEXT = 2131689519;
        ZALDERA_ERROR_VPN_REVOKED_TITLE = 2131689520;
        ZALDERA_ERROR_VPN_START_TEXT = 2131689523;
        ZALDERA_ERROR_VPN_START_TITLE = 2131689524;
        ZALDERA_NOTIFICATION_BUTTON_CONNECT = 2131689525;
        ZALDERA_NOTIFICATION_BUTTON_DISCONNECT = 2131689526;
        ZALDERA_NOTIFICATION_BUTTON_EXIT = 2131689527;
        ZALDERA_NOTIFICATION_BUTTON_KILLSWITCH_OFF = 2131689528;
        ZALDERA_NOTIFICATION_STATE_CONNECTED = 2131689529;
        ZALDERA_NOTIFICATION_STATE_CONNECTING = 2131689530;
        ZALDERA_NOTIFICATION_STATE_DISCONNECTED = 2131689531;
        ZALDERA_NOTIFICATION_STATE_KILLSWITCH = 2131689532;
        ZALDERA_NOTIFICATION_STATE_OVERLIMIT = 2131689533;
        ZALDERA_OK = 2131689534;
        ZALDERA_Q_VPN_BACKGROUND_TEXT = 2131689535;
        ZALDERA_Q_VPN_BACKGROUND_TITLE = 2131689536;
        ZALDERA_SHARE_CHOOSER_TITLE = 2131689537;
        ZALDERA_VPN_INTERFACE_ERROR = 2131689538;
        cert_checksum_path = 2131689574;
        cert_path = 2131689575;
        zaldera_data_path = 2131689811;
        zaldera_logs_path = 2131689812;
    }
}
