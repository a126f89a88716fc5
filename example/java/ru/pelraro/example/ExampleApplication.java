package ru.pelraro.example;

import ru.pelraro.mrgservice.MRGSBaseApplication;

/**
 * The example app's Application: MRGSBaseApplication hands its context to the SDK.
 */
public class ExampleApplication extends MRGSBaseApplication {
}
