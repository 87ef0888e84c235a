package com.example.myapp.DataServices.DataAdapter;

/**
 * The live connection to the server (FlirtSocketClient): connects with the session's api key,
 * sends the profile wakeup and writing events, and hands what arrives to its event handler.
 */
public interface ISocketClient
{
    void connect(String apiKey);

    void disconnect();

    void sendProfileWakeupEvent(String slug);

    void sendProfileWritingEvent(String slug);

    void setApiKey(String apiKey);

    void setEventHandler(IFlirtSocketEventHandler handler);
}
