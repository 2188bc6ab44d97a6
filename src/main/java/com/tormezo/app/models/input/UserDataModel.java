package com.tormezo.app.models.input;

/**
 * Surname, name and patronymic of the user. Gson fills it from the data of a getUserData answer,
 * and the same field names are sent with setUserData.
 */
public class UserDataModel {
    private String user_surname;
    private String user_name;
    private String user_patronymic;

    public String getUser_surname() {
        return user_surname;
    }
    public void setUser_surname(String user_surname) {
        this.user_surname = user_surname;
    }
    public String getUser_name() {
        return user_name;
    }
    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
    public String getUser_patronymic() {
        return user_patronymic;
    }
    public void setUser_patronymic(String user_patronymic) {
        this.user_patronymic = user_patronymic;
    }
}
