/*
 * Stand-in for the Google+ profile (com.google.android.gms.plus.model.people.Person; see Plus in
 * this folder): the given and family name and the picture URL that the app reads.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    private final Name name;
    private final Image image;

    public Person(String givenName, String familyName, String imageUrl) {
        name = new Name(givenName, familyName);
        image = new Image(imageUrl);
    }

    public Name getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public static class Name {
        private final String givenName;
        private final String familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
