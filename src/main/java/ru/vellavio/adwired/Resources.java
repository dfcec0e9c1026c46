/*
 * Holds the user-facing texts for dialogs and menus as public string fields, filled once from the
 * device language. The constructor picks Russian strings when the language code is "ru" and
 * English ones otherwise. getInstance keeps the first instance, so the language seen at first use
 * stays for the life of the process.
 */
package ru.vellavio.adwired;

import android.content.Context;

public class Resources {
    
    /**
     * Title and question of the dialog asking whether to open a link in an external browser.
     */
    public String open_link_title;
    public String open_link_message;

    /**
     * Menu title and the texts of the callback request flow: the button, the privacy notice and
     * legal note, the acknowledge choices, the form labels and the send button.
     */
    public String menu_title;
    public String menu_callback_button;
    public String menu_callback_safe;
    public String menu_callback_notification;
    public String menu_callback_understand;
    public String menu_callback_not_understand;
    public String menu_callback_law;
    public String menu_callback_info_request;
    public String menu_callback_number;
    public String menu_callback_name;
    public String menu_callback_send;

    /**
     * Generic captions for dialog buttons.
     */
    public String dialog_yes;
    public String dialog_no;
    public String dialog_cancel;
    public String dialog_continue;
    
    
    /**
     * Email action: the button caption plus subject, body and title presets; the Russian set
     * leaves the last three empty.
     */
    public String menu_email_button;
    public String menu_email_subject;
    public String menu_email_text;
    public String menu_email_title;
    
    /**
     * Captions for the link, phone and map menu actions follow.
     */
    public String menu_link_button;
    
    public String menu_tel_button;
    
    public String menu_gps_button;
    
    /**
     * Message shown when an action requires connectivity.
     */
    public String menu_internet_needed;
    
    /**
     * Shared instance created by getInstance.
     */
    private static Resources m_This;
    
    private Resources(Context context)
    {
	// Only the language part of the configuration locale is used, so any Russian region gives
	// "ru"; every other language falls to the English set.
	String locale = context.getResources().getConfiguration().locale.getLanguage();
	
	// equalsIgnoreCase also accepts an upper-case "RU".
	if(locale.equalsIgnoreCase("ru"))
	{
	    open_link_title = "Открыть ссылку";
	    open_link_message = "Открыть ссылку во внешнем браузере?";
	    
	    menu_title = "Выберите действие";
	    
	    menu_callback_button = "Запрос звонка";
	    menu_callback_safe = "Это безопасно!";
	    menu_callback_notification = "Сведения о вашем телефонном номере передаются по защищенному протоколу связи и недоступны третьим лицам. Неприкосновенность вашей личной жизни оберегается нами и нашими клиентами на основании закона \"О персональных данных\"";
	    menu_callback_understand = "Понятно";
	    menu_callback_not_understand = "Не понятно";
	    menu_callback_law = "Федеральный Закон РФ от 27.07.2006 №152-Ф3 регулирует отношения связанные с обработкой персональных данных, осуществляемой с использованием средств автоматизации. Мы уважаем ваши конституционные права и защищаем из с помощью передовых технологий";
	    menu_callback_info_request = "Запрос информации";
	    menu_callback_number = "Номер телефона";
	    menu_callback_name = "Ваше имя";
	    menu_callback_send = "Отправить";
	    
	    dialog_yes = "Да";
	    dialog_no = "Нет";
	    dialog_cancel = "Отмена";
	    dialog_continue = "Продолжить";
	    
	    menu_email_button = "Отправить E-mail";
	    
	    menu_email_subject = "";
	    menu_email_text = "";
	    menu_email_title = "";
	    
	    menu_link_button = "Открыть ссылку";
	    
	    menu_tel_button = "Позвонить";
	    
	    menu_gps_button = "Показать на карте";
	    
	    menu_internet_needed = "Требуется подключение к интернету! Включите связь и попробуйте снова.";
	    
	}
	else 
	{
	    open_link_title = "Open link";
	    open_link_message = "Open link in external browser?";
	    
	    menu_title = "Select an action";
	    
	    menu_callback_button = "Callback request";
	    menu_callback_safe = "It is safe!";
	    menu_callback_notification = "Сведения о вашем телефонном номере передаются по защищенному протоколу связи и недоступны третьим лицам. Неприкосновенность вашей личной жизни оберегается нами и нашими клиентами на основании закона \"О персональных данных\"";
	    menu_callback_understand = "Understand";
	    menu_callback_not_understand = "Not understand";
	    menu_callback_law = "Федеральный Закон РФ от 27.07.2006 №152-Ф3 регулирует отношения связанные с обработкой персональных данных, осуществляемой с использованием средств автоматизации. Мы уважаем ваши конституционные права и защищаем из с помощью передовых технологий";
	    menu_callback_info_request = "Information request";
	    menu_callback_number = "Phone number";
	    menu_callback_name = "Your name";
	    menu_callback_send = "Send";
	    
	    dialog_yes = "Yes";
	    dialog_no = "No";
	    dialog_cancel = "Cancel";
	    dialog_continue = "Continue";
	    
	    menu_email_button = "Send E-mail";
	    
	    menu_email_subject = "ADWired Banner";
	    menu_email_text = "Email Text";
	    menu_email_title = "Title";
	    
	    menu_link_button = "Open link";
	    
	    menu_tel_button = "Phone call";
	    
	    menu_gps_button = "Show on map";
	    
	    menu_internet_needed = "Internet needed. Switch on WiFi and try again";
	}
    }
    
    /**
     * Returns the cached instance, creating it on the first call from that call's context. Later
     * contexts are ignored, so a language change after creation leaves the strings as they were.
     */
    public static Resources getInstance(Context context)
    {
	if(m_This == null)
	{
	    synchronized (Resources.class) 
	    {
		m_This = new Resources(context);		
	    }
	}
	
	return m_This;
    }
}
