/*
 * Turns the store's JSON product list into Product objects. parseProducts reads the "products"
 * array and keeps each entry that fromJSON accepts, a later entry with the same id replacing an
 * earlier one. fromJSON drops inactive entries, entries needing min_version above 26 and entries
 * missing a required key; the price fields are not set here.
 */
package com.telbenex.game.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public String id;
    public int count;
    public HashMap<String, String> description;
    public boolean available = true;
    public boolean displayDetails;
    public String imageName;
    public String title;

    public String price;
    public long price_amount_micros;
    public String price_currency_code;
    public static String discountFormat;

    private static Product fromJSON(JSONObject obj) {
        Product newProduct = new Product();

        try {
            if (!obj.getBoolean("active") || obj.getInt("min_version") > 26) {
                return null; //this Product is not supposed to be displayed in this app's version
            }

            // Lower-casing the id makes the duplicate check in parseProducts ignore case.
            newProduct.id = obj.getString("product_id").toLowerCase();
            newProduct.displayDetails = obj.getBoolean("display_details");
            newProduct.imageName = obj.getString("image_name");
            newProduct.count = obj.getInt("count");

            // All eight language keys must be present; one missing throws and drops the whole
            // product.
            if (obj.has("details")) {
                JSONObject detailsJSON = obj.getJSONObject("details");

                newProduct.description = new HashMap<>();
                newProduct.description.put("es", detailsJSON.getString("es"));
                newProduct.description.put("de", detailsJSON.getString("de"));
                newProduct.description.put("ru", detailsJSON.getString("ru"));
                newProduct.description.put("it", detailsJSON.getString("it"));
                newProduct.description.put("default", detailsJSON.getString("default"));
                newProduct.description.put("fr", detailsJSON.getString("fr"));
                newProduct.description.put("nl", detailsJSON.getString("nl"));
                newProduct.description.put("pt", detailsJSON.getString("pt"));
            }

            if (obj.has("title")) {
                JSONObject titleJSON = obj.getJSONObject("title");
                // Only the default title is kept.
                newProduct.title = titleJSON.getString("default");
            }

        } catch (JSONException e) {
            Log.e("Product", e.toString());
            return null;
        }

        return newProduct;
    }

    public static ArrayList<Product> parseProducts(JSONObject json) {
        ArrayList<Product> newProducts = new ArrayList<>();

        if (json == null) {
            return newProducts;
        }

        try {
            JSONArray products = json.getJSONArray("products");

            for (int i = 0; i < products.length(); i++) {
                Product parsedProduct = fromJSON(products.getJSONObject(i));

                if (parsedProduct != null) {
                    // Earlier entries with the same id are removed before adding, so the last one
                    // wins and sits at the end: entries a, b, A give b, then a with A's data.
                    Iterator<Product> iterator = newProducts.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().id.equals(parsedProduct.id)) {
                            iterator.remove();
                        }
                    }
                    newProducts.add(parsedProduct);
                }
            }

        } catch (JSONException e) {
            // A missing or malformed array or entry stops parsing; the products parsed so far are
            // returned.
            Log.e("Product", e.toString());
        }

        return newProducts;
    }
}
