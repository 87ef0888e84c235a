/*
 * Runnable that sends DataService a registration validation request for one email address;
 * startRegistrationForProvider posts it with a delay.
 */
package com.example.myapp.Shared;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;

class MailValidationTask implements Runnable {
    final BasicRegistrationInformation registration;
    final String mail;

    MailValidationTask(BasicRegistrationInformation passedRegistration, String passedMail) {
        registration = passedRegistration;
        mail = passedMail;
    }

    @Override
    public void run() {
        // Builds a fresh DTO on each run, so repeated posts send independent requests.
        ValidateRegistrationRequestDto requestDto = new ValidateRegistrationRequestDto();
        requestDto.setMail(mail);
        DataService.getInstance().validateRegistration2(requestDto);
    }
}
