// Stand-in for the app's published map and place data: writes countries.bin, the state files, country_states.json, flags and the API server's tables.
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Run from the repository root: java stubs/server/MakeMapData.java
 * Rings are lon,lat pairs; the files store x = longitude, y = -latitude. Country index = position in COUNTRIES.
 */
public class MakeMapData {

    // name, flag colour, capital, state file (or null), rings...
    static final Object[][] COUNTRIES = {
        {"United States", 0x3c3b6e, "Washington", "united_states.bin", new double[]{
            -124.7,48.4, -123.0,49.0, -95.2,49.0, -89.6,48.0, -84.5,46.5, -82.4,43.0, -79.0,43.3, -76.0,44.2, -74.7,45.0,
            -71.5,45.0, -70.0,46.7, -69.2,47.4, -67.8,47.1, -67.0,44.8, -70.7,43.0, -70.0,41.7, -73.9,40.5, -75.5,38.5,
            -76.0,36.9, -75.5,35.2, -78.0,33.8, -81.0,32.0, -81.3,29.9, -80.0,26.8, -80.1,25.4, -80.4,25.1, -81.8,26.1,
            -82.7,28.0, -84.3,30.0, -86.5,30.4, -89.4,30.3, -89.4,29.0, -91.5,29.5, -94.0,29.7, -95.0,29.2, -97.2,27.8,
            -97.2,25.9, -99.5,27.5, -101.4,29.8, -103.3,29.0, -104.5,29.6, -106.5,31.8, -108.2,31.8, -108.2,31.33,
            -111.1,31.33, -114.8,32.5, -117.1,32.5, -118.5,34.0, -120.6,34.6, -121.9,36.6, -122.5,37.8, -123.8,39.8,
            -124.4,42.0, -124.0,46.3},
            new double[]{-141.0,69.6, -141.0,60.3, -130.0,55.9, -132.0,54.8, -136.5,58.2, -140.0,59.7, -144.0,60.0,
            -148.0,60.0, -151.5,59.2, -154.0,57.5, -156.5,56.5, -162.5,55.0, -164.5,54.5, -160.5,56.0, -157.0,58.7,
            -162.0,58.6, -165.0,60.5, -165.5,62.0, -164.5,63.2, -160.8,63.9, -165.4,64.5, -168.0,65.6, -162.6,66.9,
            -166.8,68.3, -163.0,69.7, -156.8,71.3, -148.3,70.3}},
        {"Canada", 0xd52b1e, "Ottawa", null, new double[]{
            -141.0,69.6, -141.0,60.3, -130.0,55.9, -130.5,54.5, -128.0,52.0, -127.5,50.5, -125.0,48.8, -123.0,49.0,
            -95.2,49.0, -89.6,48.0, -84.5,46.5, -82.4,43.0, -79.0,43.3, -76.0,44.2, -74.7,45.0, -71.5,45.0, -70.0,46.7,
            -69.2,47.4, -67.8,47.1, -67.0,44.8, -65.6,43.4, -60.0,45.8, -61.5,47.0, -64.8,47.8, -64.2,48.8, -66.5,50.2,
            -60.0,50.2, -57.1,51.5, -55.7,52.2, -57.5,54.5, -61.5,56.5, -64.5,60.3, -69.5,59.5, -72.0,61.5, -78.0,62.4,
            -78.0,58.5, -76.7,56.0, -79.0,54.0, -79.5,51.5, -82.3,53.0, -85.0,55.3, -89.0,56.8, -94.2,58.8, -94.0,61.0,
            -90.5,63.5, -86.2,66.5, -90.0,69.0, -95.0,68.0, -102.0,67.8, -112.0,67.8, -115.0,68.9, -123.0,69.5,
            -128.0,70.6, -135.0,69.2},
            new double[]{-80.0,73.7, -70.0,71.0, -61.5,66.6, -65.0,62.0, -77.0,64.3, -73.5,68.0, -85.0,69.9, -89.5,72.5},
            new double[]{-59.4,47.6, -55.5,51.6, -53.5,49.3, -52.6,47.6, -53.5,46.6, -56.0,47.5}},
        {"Mexico", 0x006847, "Mexico City", null, new double[]{
            -117.1,32.5, -114.8,32.5, -111.1,31.33, -108.2,31.33, -108.2,31.8, -106.5,31.8, -104.5,29.6, -103.3,29.0,
            -101.4,29.8, -99.5,27.5, -97.2,25.9, -97.8,22.3, -96.1,19.2, -94.5,18.1, -92.0,18.6, -90.5,19.8, -90.4,21.0,
            -86.6,21.5, -87.5,18.5, -89.1,17.8, -91.0,17.25, -91.4,16.1, -92.2,14.5, -94.0,16.0, -96.5,15.7, -99.9,16.8,
            -104.3,19.1, -105.7,20.6, -105.3,21.5, -106.4,23.2, -109.0,25.8, -110.9,27.9, -111.9,28.8, -113.5,31.3,
            -114.7,31.7, -114.8,31.0, -113.5,29.0, -112.3,27.3, -111.3,26.0, -110.3,24.2, -109.9,22.9, -112.1,24.7,
            -115.1,27.8, -114.2,28.7, -115.9,30.4, -116.6,31.8}},
        {"Brazil", 0x009c3b, "Brasília", null, new double[]{
            -51.6,4.4, -50.0,1.8, -50.0,0.0, -48.5,-1.0, -44.3,-2.5, -38.5,-3.7, -35.2,-5.8, -34.8,-7.1, -35.7,-9.7,
            -38.2,-13.0, -39.0,-17.8, -40.3,-20.3, -42.0,-22.9, -43.2,-23.05, -46.3,-24.0, -48.5,-26.5, -48.6,-28.5,
            -50.2,-31.0, -53.4,-33.7, -53.5,-32.5, -57.6,-30.2, -54.6,-25.6, -54.3,-24.0, -55.6,-22.6, -57.8,-22.1,
            -58.0,-20.0, -58.1,-17.3, -60.2,-16.3, -60.5,-13.8, -65.3,-10.9, -69.6,-10.9, -72.9,-9.4, -73.9,-7.3,
            -70.0,-4.2, -69.9,-1.1, -69.4,1.0, -66.9,1.2, -64.0,4.0, -62.8,4.0, -60.7,5.2, -59.8,4.0, -56.5,1.9, -54.0,2.2}},
        {"United Kingdom", 0x012169, "London", null, new double[]{
            -5.7,50.1, -3.5,50.3, -1.0,50.7, 1.4,51.2, 1.7,52.6, 0.1,53.6, -1.2,54.6, -1.6,55.6, -2.0,56.0, -2.5,56.5,
            -1.8,57.5, -3.0,57.7, -4.0,57.6, -3.1,58.6, -5.0,58.6, -5.8,57.0, -5.6,56.3, -5.6,55.3, -5.0,54.8, -3.0,54.9,
            -3.4,54.4, -3.0,53.9, -3.0,53.4, -4.6,53.3, -4.2,52.6, -5.3,51.9, -4.2,51.6, -3.2,51.4, -4.2,51.2, -4.5,51.0},
            new double[]{-7.3,55.2, -6.0,55.25, -5.5,54.5, -6.1,54.0, -7.0,54.2, -8.2,54.45, -7.4,54.9}},
        {"France", 0x0055a4, "Paris", null, new double[]{
            2.5,51.1, 4.2,50.0, 5.8,49.5, 8.2,49.0, 7.6,47.6, 6.1,46.2, 7.0,45.9, 7.0,44.2, 7.5,43.8, 6.2,43.1, 4.8,43.3,
            3.2,42.4, 1.5,42.5, -1.8,43.4, -1.2,46.0, -2.2,47.1, -4.7,48.4, -3.0,48.8, -1.6,48.6, -1.9,49.7, -1.2,49.4,
            0.1,49.5, 1.6,50.2, 1.6,50.9},
            new double[]{9.4,43.0, 9.6,42.1, 9.2,41.4, 8.6,41.7, 8.7,42.6}},
        {"Germany", 0xffce00, "Berlin", null, new double[]{
            6.0,50.8, 6.1,51.9, 7.0,53.3, 8.6,53.9, 8.7,54.9, 9.9,54.8, 11.0,54.4, 12.4,54.4, 14.2,53.9, 14.4,53.3,
            14.6,52.6, 15.0,51.1, 12.1,50.3, 13.4,48.6, 13.0,47.5, 10.5,47.5, 9.6,47.5, 7.6,47.6, 8.2,49.0, 6.4,49.5,
            6.1,50.1}},
        {"Spain", 0xc60b1e, "Madrid", null, new double[]{
            -1.8,43.4, 1.5,42.5, 3.2,42.4, 3.2,41.9, 2.3,41.3, 0.9,41.0, -0.2,39.5, 0.2,38.8, -0.7,37.6, -2.2,36.7,
            -4.4,36.7, -5.6,36.0, -6.3,36.5, -7.4,37.2, -7.5,38.0, -7.0,38.8, -7.5,39.7, -6.9,41.0, -6.2,41.6, -8.2,42.0,
            -8.9,41.9, -9.3,43.0, -8.0,43.7, -5.8,43.6, -3.8,43.5},
            new double[]{2.3,39.6, 3.2,39.9, 3.5,39.6, 2.9,39.3}},
        {"Italy", 0x008c45, "Rome", null, new double[]{
            7.5,43.8, 7.0,44.2, 7.0,45.9, 7.9,45.9, 8.4,46.5, 9.0,45.8, 10.1,46.2, 10.5,46.9, 12.2,47.1, 13.7,46.5,
            13.7,45.7, 12.5,45.3, 12.4,44.2, 13.6,43.5, 14.2,42.4, 16.0,41.9, 16.9,41.1, 18.5,40.1, 17.2,40.4, 16.5,39.6,
            17.1,39.0, 16.1,38.0, 15.65,38.0, 15.8,39.0, 15.6,40.0, 14.3,40.6, 13.6,41.2, 12.2,41.7, 11.1,42.4, 10.5,43.0,
            10.3,43.6, 10.0,44.1, 8.9,44.4, 8.0,43.9},
            new double[]{12.4,37.8, 13.4,38.22, 15.55,38.27, 15.1,36.7, 14.3,37.0, 12.6,37.6},
            new double[]{8.2,40.9, 9.2,41.2, 9.8,40.6, 9.6,39.2, 9.0,39.0, 8.4,39.0, 8.4,40.0}},
        {"Egypt", 0xce1126, "Cairo", null, new double[]{
            25.0,31.6, 29.9,31.3, 32.3,31.3, 34.2,31.3, 34.9,29.5, 34.25,27.7, 32.55,29.95, 33.8,27.0, 35.5,23.9,
            36.9,22.0, 31.4,22.0, 25.0,22.0}},
        {"India", 0xff9933, "New Delhi", null, new double[]{
            68.2,23.7, 69.0,22.4, 70.5,20.8, 72.6,21.2, 72.7,19.0, 73.7,15.5, 74.8,12.9, 76.3,9.9, 77.5,8.1, 78.2,8.8,
            79.8,10.3, 80.35,13.1, 80.1,15.5, 82.3,16.6, 83.3,17.7, 85.8,19.8, 86.9,21.3, 88.9,21.6, 88.7,24.3, 88.0,25.5,
            88.4,26.3, 89.9,25.9, 92.4,25.0, 92.0,23.5, 92.6,21.9, 93.4,23.5, 94.3,24.5, 95.2,26.6, 97.4,28.2, 96.0,29.4,
            91.7,27.8, 92.0,26.8, 88.9,26.8, 88.8,28.1, 88.1,27.8, 88.1,26.6, 86.0,26.6, 84.0,27.4, 80.1,28.8, 81.0,30.2,
            79.0,31.0, 78.8,32.5, 77.8,35.5, 74.0,34.8, 74.5,32.8, 74.6,31.1, 71.1,28.0, 70.0,27.5, 69.5,26.7, 70.4,25.5,
            68.8,24.3}},
        {"Australia", 0x00843d, "Canberra", "australia.bin", new double[]{
            114.1,-21.8, 116.8,-20.6, 118.6,-20.3, 122.2,-18.0, 123.6,-16.2, 126.0,-14.0, 127.5,-14.1, 129.0,-14.9,
            130.8,-12.2, 132.6,-11.5, 136.9,-12.3, 135.4,-15.0, 138.0,-16.5, 140.8,-17.5, 141.6,-15.0, 141.5,-12.5,
            142.5,-10.7, 143.6,-14.3, 145.25,-15.5, 145.95,-16.9, 146.8,-19.3, 149.2,-21.1, 150.5,-23.4, 153.2,-25.3,
            153.55,-28.17, 153.6,-28.6, 152.5,-32.2, 151.4,-33.9, 149.98,-37.5, 146.4,-39.1, 144.6,-38.3, 140.97,-38.05,
            139.7,-37.2, 138.2,-35.6, 138.45,-34.9, 137.8,-32.5, 135.9,-34.7, 134.2,-32.8, 131.2,-31.5, 129.0,-31.7,
            126.0,-32.3, 123.6,-33.9, 118.0,-35.0, 115.0,-34.3, 115.7,-32.0, 114.6,-28.8, 113.4,-26.0, 113.7,-24.0},
            new double[]{144.7,-40.7, 148.3,-40.9, 148.3,-42.2, 147.0,-43.6, 145.2,-42.2}},
    };

    // country index, sub unit name (its index = position within its country, from 1), capital, ring
    static final Object[][] STATES = {
        {0, "California", "Sacramento", new double[]{-124.4,42.0, -120.0,42.0, -120.0,39.0, -114.6,35.0, -114.8,32.5,
            -117.1,32.5, -118.5,34.0, -120.6,34.6, -121.9,36.6, -122.5,37.8, -123.8,39.8}},
        {0, "Colorado", "Denver", new double[]{-109.05,41.0, -102.05,41.0, -102.05,37.0, -109.05,37.0}},
        {0, "Florida", "Tallahassee", new double[]{-87.6,31.0, -85.0,31.0, -85.0,30.7, -81.2,30.7, -81.3,29.9, -80.0,26.8,
            -80.1,25.4, -80.4,25.1, -81.8,26.1, -82.7,28.0, -84.3,30.0, -86.5,30.4, -87.5,30.36}},
        {0, "Illinois", "Springfield", new double[]{-90.6,42.5, -87.8,42.5, -87.5,41.7, -87.5,39.5, -88.1,37.5, -89.2,37.0,
            -89.5,37.3, -90.2,38.6, -91.4,40.4, -91.1,41.5}},
        {0, "Kansas", "Topeka", new double[]{-102.05,40.0, -95.3,40.0, -94.6,39.1, -94.6,37.0, -102.05,37.0}},
        {0, "New Mexico", "Santa Fe", new double[]{-109.05,37.0, -103.0,37.0, -103.0,32.0, -106.6,32.0, -106.5,31.8,
            -108.2,31.8, -108.2,31.33, -109.05,31.33}},
        {0, "New York", "Albany", new double[]{-79.8,42.0, -79.8,42.5, -79.0,43.3, -76.0,44.2, -74.7,45.0, -73.3,45.0,
            -73.3,42.7, -73.5,42.0, -73.7,41.1, -73.9,40.5, -74.7,41.35, -75.35,42.0}},
        {0, "Texas", "Austin", new double[]{-103.0,36.5, -100.0,36.5, -100.0,34.56, -97.0,33.9, -94.0,33.6, -94.0,29.7,
            -95.0,29.2, -97.2,27.8, -97.2,25.9, -99.5,27.5, -101.4,29.8, -103.3,29.0, -104.5,29.6, -106.5,31.8,
            -106.6,32.0, -103.0,32.0}},
        {0, "Utah", "Salt Lake City", new double[]{-114.05,42.0, -111.05,42.0, -111.05,41.0, -109.05,41.0, -109.05,37.0,
            -114.05,37.0}},
        {0, "Wyoming", "Cheyenne", new double[]{-111.05,45.0, -104.05,45.0, -104.05,41.0, -111.05,41.0}},
        {11, "New South Wales", "Sydney", new double[]{153.55,-28.17, 153.6,-28.6, 152.5,-32.2, 151.4,-33.9, 149.98,-37.5,
            148.2,-36.8, 146.9,-36.1, 144.8,-36.1, 143.6,-35.3, 141.0,-34.0, 141.0,-29.0, 148.9,-29.0}},
        {11, "Northern Territory", "Darwin", new double[]{129.0,-14.9, 130.8,-12.2, 132.6,-11.5, 136.9,-12.3, 135.4,-15.0,
            138.0,-16.5, 138.0,-26.0, 129.0,-26.0}},
        {11, "Queensland", "Brisbane", new double[]{138.0,-16.5, 140.8,-17.5, 141.6,-15.0, 141.5,-12.5, 142.5,-10.7,
            143.6,-14.3, 145.25,-15.5, 145.95,-16.9, 146.8,-19.3, 149.2,-21.1, 150.5,-23.4, 153.2,-25.3, 153.55,-28.17,
            148.9,-29.0, 141.0,-29.0, 141.0,-26.0, 138.0,-26.0}},
        {11, "South Australia", "Adelaide", new double[]{140.97,-38.05, 139.7,-37.2, 138.2,-35.6, 138.45,-34.9, 137.8,-32.5,
            135.9,-34.7, 134.2,-32.8, 131.2,-31.5, 129.0,-31.7, 129.0,-26.0, 138.0,-26.0, 141.0,-26.0, 141.0,-29.0,
            141.0,-34.0}},
        {11, "Tasmania", "Hobart", new double[]{144.7,-40.7, 148.3,-40.9, 148.3,-42.2, 147.0,-43.6, 145.2,-42.2}},
        {11, "Victoria", "Melbourne", new double[]{149.98,-37.5, 146.4,-39.1, 144.6,-38.3, 140.97,-38.05, 141.0,-34.0,
            143.6,-35.3, 144.8,-36.1, 146.9,-36.1, 148.2,-36.8}},
        {11, "Western Australia", "Perth", new double[]{129.0,-31.7, 126.0,-32.3, 123.6,-33.9, 118.0,-35.0, 115.0,-34.3,
            115.7,-32.0, 114.6,-28.8, 113.4,-26.0, 113.7,-24.0, 114.1,-21.8, 116.8,-20.6, 118.6,-20.3, 122.2,-18.0,
            123.6,-16.2, 126.0,-14.0, 127.5,-14.1, 129.0,-14.9}},
    };

    // name, latitude, longitude, popularity, time zone; country and sub unit come from the outlines
    static final Object[][] PLACES = {
        {"New York City", 40.71, -74.0, 5000, "America/New_York"}, {"Buffalo", 42.89, -78.88, 420, "America/New_York"},
        {"Albany", 42.65, -73.76, 260, "America/New_York"}, {"Los Angeles", 34.05, -118.24, 4200, "America/Los_Angeles"},
        {"San Francisco", 37.77, -122.42, 3900, "America/Los_Angeles"}, {"San Diego", 32.72, -117.16, 1800, "America/Los_Angeles"},
        {"Sacramento", 38.58, -121.49, 520, "America/Los_Angeles"}, {"Denver", 39.74, -104.99, 1500, "America/Denver"},
        {"Miami", 25.76, -80.19, 3100, "America/New_York"}, {"Orlando", 28.54, -81.38, 2600, "America/New_York"},
        {"Tallahassee", 30.44, -84.28, 240, "America/New_York"}, {"Chicago", 41.88, -87.63, 3300, "America/Chicago"},
        {"Springfield", 39.80, -89.65, 180, "America/Chicago"}, {"Wichita", 37.69, -97.34, 300, "America/Chicago"},
        {"Topeka", 39.05, -95.68, 150, "America/Chicago"}, {"Santa Fe", 35.69, -105.94, 700, "America/Denver"},
        {"Albuquerque", 35.08, -106.65, 650, "America/Denver"}, {"Houston", 29.76, -95.37, 2000, "America/Chicago"},
        {"Austin", 30.27, -97.74, 1700, "America/Chicago"}, {"Dallas", 32.78, -96.80, 1600, "America/Chicago"},
        {"Salt Lake City", 40.76, -111.89, 900, "America/Denver"}, {"Cheyenne", 41.14, -104.82, 160, "America/Denver"},
        {"Seattle", 47.61, -122.33, 2400, "America/Los_Angeles"}, {"Boston", 42.36, -71.06, 2500, "America/New_York"},
        {"Washington", 38.90, -77.04, 3500, "America/New_York"}, {"Las Vegas", 36.17, -115.14, 3000, "America/Los_Angeles"},
        {"Anchorage", 61.22, -149.90, 400, "America/Anchorage"},
        {"Toronto", 43.65, -79.38, 2800, "America/Toronto"}, {"Montreal", 45.50, -73.57, 2500, "America/Toronto"},
        {"Vancouver", 49.28, -123.12, 2600, "America/Vancouver"}, {"Ottawa", 45.42, -75.70, 1200, "America/Toronto"},
        {"Mexico City", 19.43, -99.13, 3000, "America/Mexico_City"}, {"Guadalajara", 20.67, -103.35, 900, "America/Mexico_City"},
        {"Cancún", 21.16, -86.85, 2700, "America/Cancun"},
        {"Rio de Janeiro", -22.91, -43.20, 3600, "America/Sao_Paulo"}, {"São Paulo", -23.55, -46.63, 2200, "America/Sao_Paulo"},
        {"Brasília", -15.79, -47.88, 800, "America/Sao_Paulo"}, {"Salvador", -12.97, -38.50, 1000, "America/Bahia"},
        {"London", 51.51, -0.13, 4800, "Europe/London"}, {"Edinburgh", 55.95, -3.19, 2300, "Europe/London"},
        {"Manchester", 53.48, -2.24, 1400, "Europe/London"}, {"Belfast", 54.60, -5.93, 900, "Europe/London"},
        {"Paris", 48.86, 2.35, 4900, "Europe/Paris"}, {"Marseille", 43.30, 5.37, 1600, "Europe/Paris"},
        {"Lyon", 45.76, 4.84, 1300, "Europe/Paris"}, {"Nice", 43.71, 7.27, 1900, "Europe/Paris"},
        {"Berlin", 52.52, 13.40, 3800, "Europe/Berlin"}, {"Munich", 48.14, 11.58, 2700, "Europe/Berlin"},
        {"Hamburg", 53.55, 9.99, 1700, "Europe/Berlin"}, {"Frankfurt", 50.11, 8.68, 1500, "Europe/Berlin"},
        {"Cologne", 50.94, 6.96, 1200, "Europe/Berlin"},
        {"Madrid", 40.42, -3.70, 3400, "Europe/Madrid"}, {"Barcelona", 41.39, 2.17, 4100, "Europe/Madrid"},
        {"Seville", 37.39, -5.98, 1800, "Europe/Madrid"}, {"Valencia", 39.47, -0.38, 1300, "Europe/Madrid"},
        {"Palma", 39.57, 2.65, 1100, "Europe/Madrid"},
        {"Rome", 41.90, 12.50, 4600, "Europe/Rome"}, {"Milan", 45.46, 9.19, 2500, "Europe/Rome"},
        {"Venice", 45.44, 12.33, 3500, "Europe/Rome"}, {"Naples", 40.85, 14.27, 1700, "Europe/Rome"},
        {"Florence", 43.77, 11.25, 3200, "Europe/Rome"}, {"Palermo", 38.12, 13.36, 900, "Europe/Rome"},
        {"Cairo", 30.04, 31.24, 2900, "Africa/Cairo"}, {"Alexandria", 31.20, 29.92, 1100, "Africa/Cairo"},
        {"Luxor", 25.69, 32.64, 1500, "Africa/Cairo"}, {"Aswan", 24.09, 32.90, 800, "Africa/Cairo"},
        {"New Delhi", 28.61, 77.21, 2600, "Asia/Kolkata"}, {"Mumbai", 19.08, 72.88, 2400, "Asia/Kolkata"},
        {"Bangalore", 12.97, 77.59, 1300, "Asia/Kolkata"}, {"Kolkata", 22.57, 88.36, 1200, "Asia/Kolkata"},
        {"Chennai", 13.08, 80.27, 1000, "Asia/Kolkata"}, {"Agra", 27.18, 78.01, 2000, "Asia/Kolkata"},
        {"Jaipur", 26.91, 75.79, 1400, "Asia/Kolkata"},
        {"Sydney", -33.87, 151.21, 4300, "Australia/Sydney"}, {"Melbourne", -37.81, 144.96, 3200, "Australia/Melbourne"},
        {"Brisbane", -27.47, 153.03, 1800, "Australia/Brisbane"}, {"Perth", -31.95, 115.86, 1400, "Australia/Perth"},
        {"Adelaide", -34.93, 138.60, 1000, "Australia/Adelaide"}, {"Hobart", -42.88, 147.33, 700, "Australia/Hobart"},
        {"Darwin", -12.46, 130.84, 600, "Australia/Darwin"}, {"Canberra", -35.28, 149.13, 650, "Australia/Sydney"},
        {"Cairns", -16.92, 145.77, 1300, "Australia/Brisbane"}, {"Alice Springs", -23.70, 133.88, 500, "Australia/Darwin"},
    };

    // place name, monthly max °F, min °F, precipitation in inches, precipitation probability %
    static final Object[][] WEATHER = {
        {"New York City", new int[]{39,42,50,62,72,80,85,84,76,65,54,44}, new int[]{26,29,35,45,54,64,70,69,61,50,41,31},
            new double[]{3.6,3.1,4.3,4.1,4.2,4.4,4.6,4.4,4.3,4.4,3.6,4.0}, new int[]{35,33,36,37,38,35,34,32,29,30,32,35}},
        {"Washington", new int[]{44,48,57,68,77,86,90,88,81,70,59,48}, new int[]{29,31,38,47,57,66,71,70,62,51,41,33},
            new double[]{2.8,2.6,3.5,3.3,4.0,3.8,3.7,2.9,3.7,3.2,3.0,3.1}, new int[]{30,30,33,32,35,32,31,29,27,27,29,30}},
        {"London", new int[]{47,48,53,58,64,70,74,73,67,60,52,48}, new int[]{38,37,40,43,48,54,57,57,52,47,42,39},
            new double[]{2.2,1.6,1.6,1.7,1.9,1.8,1.8,2.1,1.9,2.7,2.5,2.2}, new int[]{50,43,42,40,40,37,36,38,38,45,50,50}},
        {"Paris", new int[]{45,47,54,60,67,72,77,76,69,60,51,46}, new int[]{36,36,40,44,50,55,59,58,54,48,41,37},
            new double[]{2.0,1.7,1.9,2.1,2.5,2.0,2.5,2.0,1.9,2.4,2.0,2.3}, new int[]{40,37,37,36,38,32,30,30,30,36,40,40}},
        {"Berlin", new int[]{37,40,48,57,66,72,76,75,67,56,45,39}, new int[]{29,29,33,39,47,53,57,56,50,43,36,31},
            new double[]{1.7,1.3,1.5,1.2,2.1,2.2,2.2,2.2,1.7,1.4,1.7,1.9}, new int[]{40,35,35,30,33,33,33,32,30,33,38,40}},
        {"Rome", new int[]{54,56,61,66,74,82,88,88,80,71,62,55}, new int[]{37,38,42,46,53,60,64,64,59,52,45,39},
            new double[]{2.6,2.6,2.3,2.6,1.9,1.3,0.6,1.3,2.7,4.1,4.4,3.5}, new int[]{30,29,27,29,25,17,9,11,22,30,35,33}},
        {"Cairo", new int[]{66,69,75,83,90,94,95,95,92,86,77,69}, new int[]{48,49,53,58,64,68,71,71,68,64,57,51},
            new double[]{0.2,0.15,0.15,0.04,0.02,0,0,0,0,0.03,0.1,0.2}, new int[]{5,4,3,2,1,0,0,0,0,1,2,4}},
        {"Mumbai", new int[]{87,88,91,92,93,90,86,85,87,91,91,89}, new int[]{67,68,72,77,81,80,79,78,78,77,74,70},
            new double[]{0,0,0,0,0.5,20.0,33.0,20.0,13.0,2.5,0.4,0.1}, new int[]{0,0,0,1,5,60,90,85,60,15,3,1}},
        {"Sydney", new int[]{79,79,77,73,68,64,63,65,70,72,75,77}, new int[]{66,66,64,59,53,49,47,48,52,57,60,64},
            new double[]{3.6,4.7,5.2,5.0,4.0,5.2,3.0,3.2,2.4,3.0,3.3,3.1}, new int[]{40,42,43,38,35,37,32,28,28,32,36,36}},
    };

    static final long FIRST_PLACE_ID = 1001;

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : ".");
        File files = new File(root, "stubs/server/files"), data = new File(root, "stubs/server/data");
        File states = new File(files, "country-states");
        states.mkdirs();
        data.mkdirs();
        new File(root, "src/main/assets").mkdirs();

        Bin world = new Bin();
        world.i(COUNTRIES.length);
        for (int c = 0; c < COUNTRIES.length; c++) {
            world.record((String) COUNTRIES[c][0], rings(COUNTRIES[c], 4));
            flag(new File(files, "flags/world/" + c + ".jpg"), "jpg", (Integer) COUNTRIES[c][1]);
        }
        Files.write(new File(root, "src/main/assets/countries.bin").toPath(), world.out.toByteArray());

        StringBuilder union = new StringBuilder("[");
        for (int c = 0; c < COUNTRIES.length; c++) {
            if (COUNTRIES[c][3] == null) continue;
            List<Object[]> su = statesOf(c);
            Bin b = new Bin();
            b.i(su.size());
            for (int s = 0; s < su.size(); s++) {
                b.record((String) su.get(s)[1], rings(su.get(s), 3));
                flag(new File(files, "flags/" + c + "/" + s + ".png"), "png", ((Integer) COUNTRIES[c][1] * 31 + s * 0x2f4d19) & 0xffffff);
            }
            Files.write(new File(states, (String) COUNTRIES[c][3]).toPath(), b.out.toByteArray());
            String name = (String) COUNTRIES[c][0];
            boolean the = name.startsWith("United");
            union.append(union.length() > 1 ? ",\n " : "\n ").append(String.format(Locale.US,
                "{\"unitname\": \"%s\", \"filename\": \"%s\", \"filesize\": \"%.1f KB\", \"index\": \"%d\", \"subunitname\": \"%s\", "
                + "\"preposition\": \"%s\", \"prefname\": \"%s\"}", name, COUNTRIES[c][3], b.out.size() / 1024.0, c,
                the ? "states" : "states / territories", the ? "of the" : "of", "pref_states_" + ((String) COUNTRIES[c][3]).replace(".bin", "")));
        }
        Files.write(new File(states, "country_states.json").toPath(), (union + "\n]\n").getBytes(StandardCharsets.UTF_8));

        // places: indices from the outlines
        StringBuilder places = new StringBuilder("[");
        long[][] placeIdx = new long[PLACES.length][];
        for (int p = 0; p < PLACES.length; p++) {
            Object[] pl = PLACES[p];
            double lat = (Double) pl[1], lon = (Double) pl[2];
            int c = -1, s = 0;
            for (int i = 0; i < COUNTRIES.length && c < 0; i++) if (inside(rings(COUNTRIES[i], 4), lon, lat)) c = i;
            if (c < 0) throw new IllegalStateException(pl[0] + " lies in no country");
            List<Object[]> su = statesOf(c);
            for (int i = 0; i < su.size() && s == 0; i++) if (inside(rings(su.get(i), 3), lon, lat)) s = i + 1;
            placeIdx[p] = new long[]{FIRST_PLACE_ID + p, c, s};
            places.append(p > 0 ? ",\n " : "\n ").append(String.format(Locale.US,
                "{\"id\": %d, \"name\": \"%s\", \"kind\": [\"%s\"], \"countryIdx\": %d, \"subUnitIdx\": %d, \"lat\": %.2f, \"lon\": %.2f, "
                + "\"popularity\": %d, \"timeZone\": \"%s\"%s}", FIRST_PLACE_ID + p, pl[0], isCapital((String) pl[0]) ? "city\", \"capital" : "city",
                c, s, lat, lon, pl[3], pl[4], weather((String) pl[0])));
        }
        Files.write(new File(data, "places.json").toPath(), (places + "\n]\n").getBytes(StandardCharsets.UTF_8));

        StringBuilder units = new StringBuilder("[");
        for (int c = 0; c < COUNTRIES.length; c++) {
            unit(units, c, 0, (String) COUNTRIES[c][0], capitalId(placeIdx, (String) COUNTRIES[c][2], c, -1));
            List<Object[]> su = statesOf(c);
            for (int s = 0; s < su.size(); s++) unit(units, c, s + 1, (String) su.get(s)[1], capitalId(placeIdx, (String) su.get(s)[2], c, s + 1));
        }
        Files.write(new File(data, "subunits.json").toPath(), (units + "\n]\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("countries: " + COUNTRIES.length + ", places: " + PLACES.length + ", states: " + STATES.length);
    }

    static List<Object[]> statesOf(int c) {
        List<Object[]> list = new ArrayList<>();
        for (Object[] st : STATES) if ((Integer) st[0] == c) list.add(st);
        return list;
    }

    static List<double[]> rings(Object[] row, int from) {
        List<double[]> list = new ArrayList<>();
        for (int i = from; i < row.length; i++) list.add((double[]) row[i]);
        return list;
    }

    static boolean isCapital(String name) {
        for (Object[] c : COUNTRIES) if (c[2].equals(name)) return true;
        for (Object[] s : STATES) if (s[2].equals(name)) return true;
        return false;
    }

    static long capitalId(long[][] placeIdx, String name, int c, int s) {
        for (int p = 0; p < PLACES.length; p++) {
            if (PLACES[p][0].equals(name) && placeIdx[p][1] == c && (s < 0 || placeIdx[p][2] == s)) return placeIdx[p][0];
        }
        throw new IllegalStateException("capital " + name + " is not a place of " + c + "/" + s);
    }

    static void unit(StringBuilder sb, int c, int s, String name, long capitalId) {
        sb.append(sb.length() > 1 ? ",\n " : "\n ").append(String.format(Locale.US,
            "{\"countryIdx\": %d, \"subUnitIdx\": %d, \"name\": \"%s\", \"capitalID\": %d}", c, s, name, capitalId));
    }

    static String weather(String name) {
        for (Object[] w : WEATHER) {
            if (!w[0].equals(name)) continue;
            return String.format(", \"weather\": {\"maxTemperatureData\": %s, \"minTemperatureData\": %s, \"precipitationData\": %s, "
                + "\"precipProbData\": %s}", list(w[1]), list(w[2]), list(w[3]), list(w[4]));
        }
        return "";
    }

    static String list(Object array) {
        return array instanceof int[] ? java.util.Arrays.toString((int[]) array) : java.util.Arrays.toString((double[]) array);
    }

    static void flag(File file, String format, int rgb) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 24, 16);
        g.dispose();
        ImageIO.write(img, format, file);
    }

    /** Even-odd ray test over all rings. */
    static boolean inside(List<double[]> rings, double x, double y) {
        boolean in = false;
        for (double[] r : rings) {
            int n = r.length / 2;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                if ((r[2 * i + 1] > y) != (r[2 * j + 1] > y)
                        && x < (r[2 * j] - r[2 * i]) * (y - r[2 * i + 1]) / (r[2 * j + 1] - r[2 * i + 1]) + r[2 * i]) in = !in;
            }
        }
        return in;
    }

    static double cross(double[] r, int a, int b, int c) {
        return (r[2 * b] - r[2 * a]) * (r[2 * c + 1] - r[2 * a + 1]) - (r[2 * b + 1] - r[2 * a + 1]) * (r[2 * c] - r[2 * a]);
    }

    /** Ear clipping of a simple ring given counter-clockwise in lon/lat; indices are 0-based within the ring. */
    static short[] triangulate(double[] r, String name) {
        int n = r.length / 2;
        for (int i = 0; i < n; i++) {
            for (int j = i + 2; j < n; j++) {
                if (i == 0 && j == n - 1) continue;
                int i2 = (i + 1) % n, j2 = (j + 1) % n;
                if (cross(r, i, i2, j) * cross(r, i, i2, j2) < 0 && cross(r, j, j2, i) * cross(r, j, j2, i2) < 0)
                    throw new IllegalStateException(name + ": ring crosses itself at edges " + i + " and " + j);
            }
        }
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < n; i++) left.add(i);
        short[] out = new short[3 * (n - 2)];
        int k = 0;
        while (left.size() > 3) {
            boolean cut = false;
            for (int i = 0; i < left.size() && !cut; i++) {
                int a = left.get((i + left.size() - 1) % left.size()), b = left.get(i), c = left.get((i + 1) % left.size());
                if (cross(r, a, b, c) <= 0) continue;
                boolean ear = true;
                for (int p : left) {
                    if (p != a && p != b && p != c && cross(r, a, b, p) >= 0 && cross(r, b, c, p) >= 0 && cross(r, c, a, p) >= 0) ear = false;
                }
                if (!ear) continue;
                out[k++] = (short) a; out[k++] = (short) b; out[k++] = (short) c;
                left.remove(i);
                cut = true;
            }
            if (!cut) throw new IllegalStateException(name + ": no ear left");
        }
        out[k++] = (short) (int) left.get(0); out[k++] = (short) (int) left.get(1); out[k] = (short) (int) left.get(2);
        return out;
    }

    /** Little-endian writer for the record format PlacesBeenApp.readSubUnit reads. */
    static class Bin {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void i(int v) { for (int s = 0; s < 32; s += 8) out.write(v >>> s); }

        void f(double v) { i(Float.floatToIntBits((float) v)); }

        void record(String name, List<double[]> rings) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            i(0);
            i(bytes.length);
            out.write(bytes, 0, bytes.length);
            i(rings.size());
            for (double[] ring : rings) {
                double[] r = ring.clone();
                int n = r.length / 2;
                double area = 0, minX = 999, maxX = -999, minY = 999, maxY = -999;
                for (int a = 0; a < n; a++) {
                    int b = (a + 1) % n;
                    area += r[2 * a] * r[2 * b + 1] - r[2 * b] * r[2 * a + 1];
                    minX = Math.min(minX, r[2 * a]); maxX = Math.max(maxX, r[2 * a]);
                    minY = Math.min(minY, r[2 * a + 1]); maxY = Math.max(maxY, r[2 * a + 1]);
                }
                if (area < 0) {
                    for (int a = 0; a < n / 2; a++) {
                        int b = n - 1 - a;
                        double x = r[2 * a], y = r[2 * a + 1];
                        r[2 * a] = r[2 * b]; r[2 * a + 1] = r[2 * b + 1]; r[2 * b] = x; r[2 * b + 1] = y;
                    }
                }
                short[] idx = triangulate(r, name);
                out.write(1);
                f(minX); f(maxX); f(-minY); f(-maxY);
                i(n);
                for (int a = 0; a < n; a++) { f(r[2 * a]); f(-r[2 * a + 1]); }
                i(idx.length);
                for (short s : idx) { out.write(s); out.write(s >> 8); }
            }
        }
    }
}
