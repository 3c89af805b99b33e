package com.qihoo.gallery.facedetect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The order of the people tab: progress header, self, group photos, then named people by naming time. */
public class FaceOrderTest {

    private static PersonModel person(int type, long nameEditedTime, String name) {
        PersonModel person = new PersonModel(type);
        person.nameEditedTime = nameEditedTime;
        person.name = name;
        return person;
    }

    @Test
    public void peopleAreOrderedByKindThenByNamingTime() {
        // A fixed instant keeps the order independent of the clock.
        long now = 1_700_000_000_000L;
        PersonModel header = person(3, 0, "header");
        PersonModel self = person(4, 0, "self");
        PersonModel group = person(2, 0, "group");
        // named 40 days apart: a gap wider than an int of milliseconds
        PersonModel namedFirst = person(0, now - 40L * 24 * 3600 * 1000, "first");
        PersonModel namedLater = person(0, now, "later");
        // -1 naming time is expected after both named people.
        PersonModel unnamed = person(0, -1, "unnamed");
        // Input deliberately out of order; types 3, 4, 2, then 0 are expected to lead in that
        // order.
        List<PersonModel> faces = new ArrayList<>(Arrays.asList(unnamed, namedLater, group, namedFirst, self, header));

        Collections.sort(faces, new FaceSortComparator(null));

        List<String> order = new ArrayList<>();
        for (PersonModel p : faces) order.add(p.name);
        assertEquals(Arrays.asList("header", "self", "group", "first", "later", "unnamed"), order);
    }
}
