package com.zalvimex.mobile;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968582;
    public static int ic_launcher_foreground = 2130968583;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;

    private mipmap() {
    }
  }

  public static final class plurals {
    public static int transaction_count_label = 2131296256;

    private plurals() {
    }
  }

  public static final class string {
    public static int app_name = 2131361793;
    public static int budgets_actual_label = 2131361794;
    public static int budgets_add = 2131361795;
    public static int budgets_categories_hint = 2131361796;
    public static int budgets_categories_line = 2131361797;
    public static int budgets_create = 2131361798;
    public static int budgets_create_failed = 2131361799;
    public static int budgets_delete = 2131361800;
    public static int budgets_delete_body = 2131361801;
    public static int budgets_delete_failed = 2131361802;
    public static int budgets_delete_title = 2131361803;
    public static int budgets_deleting = 2131361804;
    public static int budgets_edit = 2131361805;
    public static int budgets_editor_kind_heading = 2131361806;
    public static int budgets_editor_kind_locked = 2131361807;
    public static int budgets_editor_new = 2131361808;
    public static int budgets_failed_load = 2131361809;
    public static int budgets_field_name_optional = 2131361810;
    public static int budgets_field_planned_amount = 2131361811;
    public static int budgets_intro = 2131361812;
    public static int budgets_kind_account = 2131361813;
    public static int budgets_kind_badge_account = 2131361814;
    public static int budgets_kind_badge_category = 2131361815;
    public static int budgets_kind_category = 2131361816;
    public static int budgets_kind_title = 2131361817;
    public static int budgets_labels_hint = 2131361818;
    public static int budgets_locked_hint = 2131361819;
    public static int budgets_no_expense_categories = 2131361820;
    public static int budgets_no_labels_in_ledger = 2131361821;
    public static int budgets_none_period = 2131361822;
    public static int budgets_over_plan = 2131361823;
    public static int budgets_period_current_badge = 2131361824;
    public static int budgets_period_next = 2131361825;
    public static int budgets_period_prev = 2131361826;
    public static int budgets_planned_actual = 2131361827;
    public static int budgets_planned_label = 2131361828;
    public static int budgets_readonly_period = 2131361829;
    public static int budgets_save = 2131361830;
    public static int budgets_save_failed = 2131361831;
    public static int budgets_saving = 2131361832;
    public static int budgets_section_categories = 2131361833;
    public static int budgets_section_labels = 2131361834;
    public static int budgets_section_target_account = 2131361835;
    public static int budgets_select_account = 2131361836;
    public static int budgets_select_ledger = 2131361837;
    public static int budgets_summary_actual_line = 2131361838;
    public static int budgets_summary_planned_line = 2131361839;
    public static int budgets_summary_title = 2131361840;
    public static int budgets_target_account_line = 2131361841;
    public static int budgets_title = 2131361842;
    public static int budgets_under_plan = 2131361843;
    public static int budgets_untitled = 2131361844;
    public static int content_desc_back = 2131361854;
    public static int content_desc_delete_account = 2131361855;
    public static int content_desc_delete_category = 2131361856;
    public static int content_desc_delete_label = 2131361857;
    public static int content_desc_edit = 2131361858;
    public static int content_desc_edit_account = 2131361859;
    public static int content_desc_edit_category = 2131361860;
    public static int content_desc_edit_label = 2131361861;
    public static int content_desc_menu = 2131361862;
    public static int content_desc_remove_member = 2131361863;
    public static int editor_cancel = 2131361867;
    public static int editor_category_none = 2131361868;
    public static int editor_category_optional = 2131361869;
    public static int editor_confirm_delete_title = 2131361870;
    public static int editor_confirm_delete_transaction = 2131361871;
    public static int editor_confirm_delete_transfer = 2131361872;
    public static int editor_create_failed = 2131361873;
    public static int editor_create_new_label = 2131361874;
    public static int editor_delete = 2131361875;
    public static int editor_delete_failed = 2131361876;
    public static int editor_error_generic = 2131361877;
    public static int editor_error_transfer_same_account = 2131361878;
    public static int editor_field_account = 2131361879;
    public static int editor_field_amount = 2131361880;
    public static int editor_field_category = 2131361881;
    public static int editor_field_date = 2131361882;
    public static int editor_field_description = 2131361883;
    public static int editor_field_destination_account = 2131361884;
    public static int editor_field_source_account = 2131361885;
    public static int editor_field_type = 2131361886;
    public static int editor_labels_apply_failed = 2131361887;
    public static int editor_labels_choose = 2131361888;
    public static int editor_labels_create_named = 2131361889;
    public static int editor_labels_creating = 2131361890;
    public static int editor_labels_empty_hint = 2131361891;
    public static int editor_labels_filter_hint = 2131361892;
    public static int editor_labels_none_selected = 2131361893;
    public static int editor_load_failed = 2131361894;
    public static int editor_load_transaction_failed = 2131361895;
    public static int editor_load_transfer_failed = 2131361896;
    public static int editor_mode_transaction = 2131361897;
    public static int editor_mode_transfer = 2131361898;
    public static int editor_no_ledger = 2131361899;
    public static int editor_save = 2131361900;
    public static int editor_save_failed = 2131361901;
    public static int editor_saving = 2131361902;
    public static int editor_section_labels = 2131361903;
    public static int editor_select_account = 2131361904;
    public static int editor_title_edit_transaction = 2131361905;
    public static int editor_title_edit_transfer = 2131361906;
    public static int editor_title_new = 2131361907;
    public static int editor_title_new_transfer = 2131361908;
    public static int enum_account_cash = 2131361909;
    public static int enum_account_checking = 2131361910;
    public static int enum_account_credit = 2131361911;
    public static int enum_account_investment = 2131361912;
    public static int enum_account_savings = 2131361913;
    public static int enum_category_both = 2131361914;
    public static int enum_transaction_expense = 2131361915;
    public static int enum_transaction_income = 2131361916;
    public static int error_load_ledgers = 2131361917;
    public static int error_login_failed = 2131361918;
    public static int error_network = 2131361919;
    public static int home_accounts = 2131361920;
    public static int home_budget = 2131361921;
    public static int home_details = 2131361922;
    public static int home_hi_guest = 2131361923;
    public static int home_hi_named = 2131361924;
    public static int home_income = 2131361925;
    public static int home_no_accounts = 2131361926;
    public static int home_nothing_period = 2131361927;
    public static int home_period_overview = 2131361928;
    public static int home_period_until_today = 2131361929;
    public static int home_recent_activity = 2131361930;
    public static int home_see_all = 2131361931;
    public static int home_select_ledger_hint = 2131361932;
    public static int home_spending = 2131361933;
    public static int home_spending_vs_income = 2131361934;
    public static int home_subtitle = 2131361935;
    public static int home_to_savings = 2131361936;
    public static int ledger_add = 2131361939;
    public static int ledger_category_usage_tx = 2131361940;
    public static int ledger_create_another = 2131361941;
    public static int ledger_create_failed = 2131361942;
    public static int ledger_create_switch = 2131361943;
    public static int ledger_created_switch_failed = 2131361944;
    public static int ledger_default_account_label = 2131361945;
    public static int ledger_default_account_none = 2131361946;
    public static int ledger_default_accounts_per_user_hint = 2131361947;
    public static int ledger_default_accounts_section = 2131361948;
    public static int ledger_default_transfer_destination_label = 2131361949;
    public static int ledger_default_transfer_source_label = 2131361950;
    public static int ledger_dialog_create = 2131361951;
    public static int ledger_dialog_delete_account_body = 2131361952;
    public static int ledger_dialog_delete_account_title = 2131361953;
    public static int ledger_dialog_delete_category_body = 2131361954;
    public static int ledger_dialog_delete_category_title = 2131361955;
    public static int ledger_dialog_delete_label_body = 2131361956;
    public static int ledger_dialog_delete_label_title = 2131361957;
    public static int ledger_dialog_edit_account = 2131361958;
    public static int ledger_dialog_edit_category = 2131361959;
    public static int ledger_dialog_edit_label = 2131361960;
    public static int ledger_dialog_field_balance = 2131361961;
    public static int ledger_dialog_field_color_hex = 2131361962;
    public static int ledger_dialog_new_account = 2131361963;
    public static int ledger_dialog_new_category = 2131361964;
    public static int ledger_dialog_new_label = 2131361965;
    public static int ledger_dialog_remove_member_body = 2131361966;
    public static int ledger_dialog_remove_member_title = 2131361967;
    public static int ledger_dialog_update_failed = 2131361968;
    public static int ledger_entity_create_failed = 2131361969;
    public static int ledger_entity_delete_failed = 2131361970;
    public static int ledger_field_description_optional = 2131361971;
    public static int ledger_field_name = 2131361972;
    public static int ledger_label_usage = 2131361973;
    public static int ledger_mgmt_choose_first = 2131361974;
    public static int ledger_mgmt_could_not_load = 2131361975;
    public static int ledger_mgmt_could_not_refresh = 2131361976;
    public static int ledger_mgmt_current_ledger = 2131361977;
    public static int ledger_mgmt_intro = 2131361978;
    public static int ledger_mgmt_title = 2131361979;
    public static int ledger_new_name = 2131361980;
    public static int ledger_period_start_day = 2131361981;
    public static int ledger_period_starts_day = 2131361982;
    public static int ledger_save = 2131361983;
    public static int ledger_save_failed = 2131361984;
    public static int ledger_section_accounts = 2131361985;
    public static int ledger_section_categories = 2131361986;
    public static int ledger_section_labels = 2131361987;
    public static int ledger_section_share = 2131361988;
    public static int ledger_share_add = 2131361989;
    public static int ledger_share_email_label = 2131361990;
    public static int ledger_share_intro = 2131361991;
    public static int ledger_share_member_line = 2131361992;
    public static int ledger_share_members = 2131361993;
    public static int ledger_share_owner_only = 2131361994;
    public static int ledger_share_success = 2131361995;
    public static int login_api_base_url = 2131361996;
    public static int login_api_url_hint = 2131361997;
    public static int login_brand_title = 2131361998;
    public static int login_button = 2131361999;
    public static int login_email = 2131362000;
    public static int login_intro = 2131362001;
    public static int login_jwt_hint = 2131362002;
    public static int login_password = 2131362003;
    public static int login_save_server_url = 2131362004;
    public static int login_saved = 2131362005;
    public static int nav_budgets = 2131362063;
    public static int nav_choose_ledger = 2131362064;
    public static int nav_create_transaction = 2131362065;
    public static int nav_home = 2131362066;
    public static int nav_ledger = 2131362067;
    public static int nav_log_out = 2131362068;
    public static int nav_menu = 2131362069;
    public static int nav_no_ledger = 2131362070;
    public static int nav_plans = 2131362071;
    public static int nav_section_navigate = 2131362072;
    public static int nav_settings = 2131362073;
    public static int nav_statistics = 2131362074;
    public static int nav_transactions = 2131362075;
    public static int plans_archive = 2131362078;
    public static int plans_create_failed = 2131362079;
    public static int plans_create_submit = 2131362080;
    public static int plans_editor_kind_locked = 2131362081;
    public static int plans_editor_title_edit = 2131362082;
    public static int plans_editor_title_new = 2131362083;
    public static int plans_empty = 2131362084;
    public static int plans_field_amount = 2131362085;
    public static int plans_field_dest_account = 2131362086;
    public static int plans_field_end_optional = 2131362087;
    public static int plans_field_kind = 2131362088;
    public static int plans_field_name = 2131362089;
    public static int plans_field_source_account = 2131362090;
    public static int plans_field_start_optional = 2131362091;
    public static int plans_inactive_suffix = 2131362092;
    public static int plans_intro = 2131362093;
    public static int plans_kind_transaction = 2131362094;
    public static int plans_kind_transfer = 2131362095;
    public static int plans_load_failed = 2131362096;
    public static int plans_new_cta = 2131362097;
    public static int plans_save_failed = 2131362098;
    public static int plans_select_ledger = 2131362099;
    public static int plans_title = 2131362100;
    public static int select_ledger_empty = 2131362103;
    public static int select_ledger_title = 2131362104;
    public static int settings_em_dash = 2131362106;
    public static int settings_ledger_setup = 2131362107;
    public static int settings_reload_ledgers = 2131362108;
    public static int settings_save_failed_hint = 2131362109;
    public static int settings_save_server_url = 2131362110;
    public static int settings_saved_hint = 2131362111;
    public static int settings_signed_in_as = 2131362112;
    public static int settings_title = 2131362113;
    public static int settings_website_note = 2131362114;
    public static int stats_all_loaded = 2131362118;
    public static int stats_limit_period = 2131362119;
    public static int stats_no_categorized_expenses = 2131362120;
    public static int stats_select_ledger_first = 2131362121;
    public static int stats_title = 2131362122;
    public static int tx_failed_load = 2131362129;
    public static int tx_select_ledger_first = 2131362130;
    public static int tx_title = 2131362131;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_BookkeeperMobile = 2131427338;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 2131558400;

    private xml() {
    }
  }
}
