/*
 * Holds the fields of one torrent row and is Serializable, so a row can travel as one object.
 * setDate trims the "today at"/"yesterday at" prefix or the time part from a date. setLink and
 * setDownloadLink decode a URL and keep only the part from "details.php" on. The other setters
 * store their value as given.
 */
package com.calsatix.kinozaltv;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * One torrent row. Most getters trim their value. Only date, categoryName and size return "" when
 * unset; the others need their setter called first.
 */
public class TorrentItems implements Serializable {
private String date;
private String title;
private String link;
private String categoryLink;
private String categoryName;
private String size;
private String seeders;
private String peers;
private String downloadLink;
private String comments;
private String downloadCount;

public String getDate() {
        try {
        return date.trim();
        }catch (NullPointerException e){
        e.printStackTrace();
        return"";
        }
        }

public void setDate(String date) {
        // The checks run in this order because "вчера" begins with "в": tested later, the plain
        // "в" branch would cut at position 0 and leave "". Example: "сегодня в X" stores "X".
        if(date.indexOf("сегодня в")!=-1){

                this.date = date.replace("сегодня в","").trim();
        }else if(date.indexOf("вчера в")!=-1){

        this.date = date.replace("вчера в","").trim();
        }else if(date.indexOf("в")!=-1){

        // Any other value containing "в" keeps only the text before its first "в", trimmed.
        // Example: "A в B" stores "A".
        this.date = date.substring(0, date.indexOf("в")).trim();
        }else{
        this.date = date;
        }

        }

public String getTitle() {

        return title.trim();
        }

public void setTitle(String title) {

        this.title = title;
        }

public String getComments() {
        return comments.trim();
        }

public void setComments(String comments) {

        this.comments = comments;
        }

public String getCategoryLink() {
        return categoryLink.trim();
        }

public void setCategoryLink(String categoryLink) {

        this.categoryLink = categoryLink;
        }

public String getCategoryName() {
    if(categoryName!=null) {
        return categoryName.trim();
    }else{
        return "";
    }
}

public void setCategoryName(String categoryName) {

        this.categoryName = categoryName;
        }

public String getSize() {
        // Releases from the top and new lists carry no size.
        return size == null ? "" : size.trim();
        }

public void setSize(String size) {

        this.size = size;
        }

public String getSeeders() {
        return seeders.trim();
        }

public void setSeeders(String seeders) {
        this.seeders = seeders;
        }

public String getPeers() {
        return peers.trim();
        }

public void setPeers(String peers) {
        this.peers = peers;
        }



public TorrentItems() {
        }

public String getLink() {
        return link;
        }

/**
 * URL-decodes, turns "&amp;" into "&", and keeps the text from "details.php" on. Example:
 * "x/details.php?id=5&amp;t=1" gives "details.php?id=5&t=1". A link without "details.php" makes
 * substring throw.
 */
public void setLink(String link) {
        try {
        link = URLDecoder.decode(link, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        }
        String unescaped = link.replace("&amp;", "&");

        this.link = unescaped.substring(unescaped.indexOf("details.php"), unescaped.length());





        }

public String getDownloadCount(){
        return downloadCount;
        }

public void setDownloadCount( String downloadCount){
        this.downloadCount = downloadCount;
        }

public String getDownloadLink() {
        return downloadLink;
        }

/**
 * Works like setLink: decodes as UTF-8, turns "&amp;" into "&" and keeps the text from
 * "details.php" to the end, so a value without "details.php" makes substring throw.
 */
public void setDownloadLink(String downloadLink) {


        try {
        downloadLink = URLDecoder.decode(downloadLink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        }
        String unescaped = downloadLink.replace("&amp;", "&");

        this.downloadLink = unescaped.substring(unescaped.indexOf("details.php"), unescaped.length());



        }


/**
 * The date is stored as given, without the prefix handling of setDate. link and downloadLink stay
 * null, so getLink and getDownloadLink return null until their setters run.
 */
public TorrentItems(String date, String title, String categoryLink, String categoryName, String size, String seeders, String peers) {
        this.date = date;
        this.title = title;
        setCategoryLink(categoryLink);
        this.categoryName = categoryName;
        this.size = size;
        this.seeders = seeders;
        this.peers = peers;
        }
}
